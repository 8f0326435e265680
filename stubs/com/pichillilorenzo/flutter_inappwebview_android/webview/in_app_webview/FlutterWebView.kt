// Stand-in for flutter_inappwebview_android's FlutterWebView: wraps one Android WebView (webView;
// view is what goes into a view tree) made from the creation params; makeInitialLoad loads the
// params' initialFile, initialData or initialUrlRequest; dispose loads about:blank and destroys
// the WebView once that page finished, as the plugin does.
package com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin

class FlutterWebView(
  private var plugin: InAppWebViewFlutterPlugin?,
  context: Context,
  val id: Any?,
  params: HashMap<String, Any?>,
) {
  /**
   * A plain WebView that ignores the creation params, where the real class builds an InAppWebView
   * from the params' settings, user scripts and context menu.
   */
  @JvmField var webView: WebView? = WebView(context)

  val view: View?
    get() = webView

  fun makeInitialLoad(params: HashMap<String, Any?>) {
    val current = webView ?: return
    val initialFile = params["initialFile"] as? String
    val initialData = params["initialData"] as? Map<*, *>
    val initialUrlRequest = params["initialUrlRequest"] as? Map<*, *>
    when {
      initialFile != null -> current.loadUrl("file:///android_asset/flutter_assets/$initialFile")
      initialData != null -> current.loadDataWithBaseURL(
        initialData["baseUrl"] as? String,
        initialData["data"] as? String ?: "",
        initialData["mimeType"] as? String,
        initialData["encoding"] as? String,
        initialData["historyUrl"] as? String,
      )
      initialUrlRequest != null -> (initialUrlRequest["url"] as? String)?.let { url ->
        @Suppress("UNCHECKED_CAST")
        val headers = (initialUrlRequest["headers"] as? Map<String, String>) ?: emptyMap()
        current.loadUrl(url, headers)
      }
    }
  }

  fun dispose() {
    webView?.let { current ->
      current.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
          view.destroy()
        }
      }
      current.loadUrl("about:blank")
    }
    webView = null
    plugin = null
  }
}
