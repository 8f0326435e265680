package app.sandbox

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview.HeadlessInAppWebView
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.FlutterWebView

// Holds the flutter_inappwebview wrappers, their host view and the native
// WebView for one slot.
internal class WebViewHolder(
    headless: HeadlessInAppWebView,
    flutterView: FlutterWebView
) : RetirableSlot.RenderTarget {

    private var headless: HeadlessInAppWebView? = headless

    private var flutterWebView: FlutterWebView? = flutterView

    /**
     * Construction throws if the wrapper has no native WebView.
     */
    private var webView: WebView? = checkNotNull(flutterView.webView)

    private var view: View? = flutterView.view

    // Removes the host view and the native WebView from their parents and
    // disposes the headless wrapper.
    override fun pause() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        headless?.dispose()
    }

    // Runs onFinished once, after the work already queued on the main thread.
    override fun postOnIdle(onFinished: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onFinished)
    }

    /**
     * Used only during destroy so that a renderer exit is reported as handled.
     */
    private class RendererCrashClient : WebViewClient() {
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean = true
    }

    /**
     * Breaks the wrapper-to-WebView links in both directions. Afterwards terminateRenderer and
     * destroy throw through checkNotNull.
     */
    override fun detach() {
        flutterWebView?.webView = null
        headless?.flutterWebView = null
        headless = null
        flutterWebView = null
        view = null
        webView = null
    }

    // Asks the WebView's renderer process to terminate and reports the outcome.
    override fun terminateRenderer(): String {
        val current = checkNotNull(webView)
        // Both features are needed, one to obtain the renderer and one to terminate it.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE)) {
            return "unavailable"
        }
        // No renderer process gives "not_running"; terminate returning false gives "refused".
        val process = WebViewCompat.getWebViewRenderProcess(current) ?: return "not_running"
        return if (process.terminate()) "terminated" else "refused"
    }

    override fun destroy() {
        val current = checkNotNull(webView)
        // The client is swapped before destroy so a renderer exit during teardown is reported as
        // handled.
        current.setWebViewClient(RendererCrashClient())
        current.destroy()
    }

}
