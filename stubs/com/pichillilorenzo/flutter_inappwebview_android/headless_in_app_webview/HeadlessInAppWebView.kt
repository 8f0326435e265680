// Stand-in for flutter_inappwebview_android's HeadlessInAppWebView: a FlutterWebView run without a
// platform view, with its own channel com.pichillilorenzo/flutter_headless_inappwebview_<id>
// (onWebViewCreated goes to Dart on it; Dart's dispose, setSize and getSize arrive on it).
// prepare puts the view, invisible, into the activity's content when an activity is set (sized by
// the params' initialSize); size is the view's size in logical pixels; dispose takes it out, clears
// its entry in the manager and disposes the FlutterWebView.
package com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.pichillilorenzo.flutter_inappwebview_android.types.Size2D
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.FlutterWebView
import io.flutter.plugin.common.MethodChannel

open class HeadlessInAppWebView(
  private var plugin: InAppWebViewFlutterPlugin?,
  val id: String,
  @JvmField var flutterWebView: FlutterWebView?,
) {
  private var channel: MethodChannel? =
    plugin?.messenger?.let { MethodChannel(it, "com.pichillilorenzo/flutter_headless_inappwebview_$id") }

  init {
    channel?.setMethodCallHandler { call, result ->
      when (call.method) {
        "dispose" -> {
          dispose()
          result.success(true)
        }
        "setSize" -> {
          Size2D.fromMap(call.argument<Map<*, *>>("size"))?.let(::setSize)
          result.success(true)
        }
        "getSize" -> result.success(size?.toMap())
        else -> result.notImplemented()
      }
    }
  }

  fun onWebViewCreated() {
    channel?.invokeMethod("onWebViewCreated", HashMap<String, Any?>())
  }

  fun prepare(params: Map<String, Any?>) {
    val activity = plugin?.activity ?: return
    val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
    val mainView = content.getChildAt(0) as? ViewGroup ?: return
    val view = flutterWebView?.view ?: return
    val initialSize = Size2D.fromMap(params["initialSize"] as? Map<*, *>)
    if (initialSize != null) {
      setSize(initialSize)
    } else {
      view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    mainView.addView(view, 0)
    view.visibility = View.INVISIBLE
  }

  fun setSize(size: Size2D) {
    val view = flutterWebView?.view ?: return
    val scale = view.context.resources.displayMetrics.density
    fun pixels(value: Double) = if (value == -1.0) ViewGroup.LayoutParams.MATCH_PARENT else (value * scale).toInt()
    view.layoutParams = FrameLayout.LayoutParams(pixels(size.width), pixels(size.height))
  }

  val size: Size2D?
    get() {
      val view = flutterWebView?.view ?: return null
      val params = view.layoutParams ?: return null
      val scale = view.context.resources.displayMetrics.density
      return Size2D(params.width / scale.toDouble(), params.height / scale.toDouble())
    }

  open fun dispose() {
    channel?.setMethodCallHandler(null)
    channel = null
    val owner = plugin ?: return
    owner.headlessInAppWebViewManager?.webViews?.let { if (it.containsKey(id)) it[id] = null }
    flutterWebView?.view?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
    flutterWebView?.dispose()
    flutterWebView = null
    plugin = null
  }
}
