// Stand-in for flutter_inappwebview_android's InAppWebViewManager: keepAliveWebViews holds the
// WebViews kept alive by keep-alive id (a platform-view WebView created with a keep-alive id lands
// here; nothing here creates platform views, so a test puts one in when it needs one).
package com.pichillilorenzo.flutter_inappwebview_android.webview

import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.FlutterWebView

/**
 * No method channel here; the real manager answers WebView-wide calls on one.
 */
class InAppWebViewManager(private var plugin: InAppWebViewFlutterPlugin?) {
  @JvmField val keepAliveWebViews: MutableMap<String, FlutterWebView?> = HashMap()

  fun dispose() {
    keepAliveWebViews.values.filterNotNull().forEach { it.dispose() }
    keepAliveWebViews.clear()
    plugin = null
  }
}
