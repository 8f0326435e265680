// Stand-in for the flutter_inappwebview_android plugin class InAppWebViewFlutterPlugin: on the
// engine it keeps the application context and messenger and creates its managers (the headless
// WebView manager on its own channel, the WebView manager with the keep-alive WebViews); as an
// ActivityAware plugin it keeps the host activity.
package com.pichillilorenzo.flutter_inappwebview_android

import android.app.Activity
import android.content.Context
import com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview.HeadlessInAppWebViewManager
import com.pichillilorenzo.flutter_inappwebview_android.webview.InAppWebViewManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class InAppWebViewFlutterPlugin : FlutterPlugin, ActivityAware {
  @JvmField var activity: Activity? = null
  lateinit var applicationContext: Context
  @JvmField var messenger: BinaryMessenger? = null
  @JvmField var headlessInAppWebViewManager: HeadlessInAppWebViewManager? = null
  @JvmField var inAppWebViewManager: InAppWebViewManager? = null

  /**
   * Only the two WebView managers are made here; the real plugin also registers the WebView
   * platform view factory and creates its other managers on attach.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    messenger = binding.binaryMessenger
    headlessInAppWebViewManager = HeadlessInAppWebViewManager(this)
    inAppWebViewManager = InAppWebViewManager(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    headlessInAppWebViewManager?.dispose()
    headlessInAppWebViewManager = null
    inAppWebViewManager?.dispose()
    inAppWebViewManager = null
    messenger = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
