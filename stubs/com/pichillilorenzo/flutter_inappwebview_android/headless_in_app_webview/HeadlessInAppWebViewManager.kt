// Stand-in for flutter_inappwebview_android's HeadlessInAppWebViewManager: the handler of the
// channel com.pichillilorenzo/flutter_headless_inappwebview, where Dart's run(id, params) creates a
// headless WebView (kept in webViews by id; a disposed one leaves a null entry); dispose releases
// the channel and disposes every headless WebView.
package com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview

import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.FlutterWebView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

open class HeadlessInAppWebViewManager(plugin: InAppWebViewFlutterPlugin) : MethodChannel.MethodCallHandler {
  private var plugin: InAppWebViewFlutterPlugin? = plugin
  private var channel: MethodChannel? =
    plugin.messenger?.let { MethodChannel(it, "com.pichillilorenzo/flutter_headless_inappwebview") }

  @JvmField val webViews: MutableMap<String, HeadlessInAppWebView?> = HashMap()

  init {
    channel?.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "run" -> {
        val id = call.argument<String>("id")!!
        val params = call.argument<Map<String, Any?>>("params")!!
        run(id, params as? HashMap<String, Any?> ?: HashMap(params))
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  open fun run(id: String, params: HashMap<String, Any?>) {
    val owner = plugin ?: return
    val context = owner.activity ?: owner.applicationContext
    val flutterWebView = FlutterWebView(owner, context, id, params)
    val headless = HeadlessInAppWebView(owner, id, flutterWebView)
    webViews[id] = headless
    headless.prepare(params)
    headless.onWebViewCreated()
    flutterWebView.makeInitialLoad(params)
  }

  open fun dispose() {
    channel?.setMethodCallHandler(null)
    channel = null
    webViews.values.toList().filterNotNull().forEach { it.dispose() }
    webViews.clear()
    plugin = null
  }
}
