/*
 * Manages code sandboxes as slots keyed by id on top of the headless WebView manager.
 * ownCodeSandbox registers a RetirableSlot, run builds a WebView bound to that slot, and
 * retireCodeSandbox replies with the slot's retirement map. Any other method goes to the base
 * manager. The manager also keeps WebView views in step with the Flutter view tree: a pending
 * main-thread task prepares views the attach policy marks for preparing, and removeDetachedViews
 * removes views the policy marks for removal.
 */
package app.sandbox

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview.HeadlessInAppWebView
import com.pichillilorenzo.flutter_inappwebview_android.headless_in_app_webview.HeadlessInAppWebViewManager
import com.pichillilorenzo.flutter_inappwebview_android.webview.in_app_webview.FlutterWebView

import io.flutter.embedding.engine.mutatorsstack.FlutterMutatorView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewWrapper

class CodeSandboxManager(plugin: InAppWebViewFlutterPlugin) : HeadlessInAppWebViewManager(plugin) {
    private val plugin = plugin
    /**
     * mutableMapOf keeps insertion order, which lets the purge in onMethodCall tell older retired
     * slots from newer ones.
     */
    private val sandboxes = mutableMapOf<String, RetirableSlot>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the one pending prepare task, so that a later schedule or removeDetachedViews can
     * cancel it.
     */
    private var runnable: Runnable? = null

    /**
     * Each call cancels the task still pending, so repeated calls collapse into one main-thread
     * task. That task runs prepareAll only if the plugin still reports the same activity.
     */
    fun scheduleDetach(activity: Activity) {
        runnable?.let { handler.removeCallbacks(it) }
        runnable =
            Runnable {
                runnable = null
                if (plugin.activity == activity) {
                    prepareAll()
                }
            }
        handler.post(runnable!!)
    }

    override fun dispose() {
        sandboxes.values.forEach { it.retire(force = true) }
        sandboxes.clear()
        super.dispose()
    }

    /**
     * Cancels any pending prepare first, so a queued prepareAll cannot act on these views
     * afterwards. The check covers both headless views and the keep-alive views.
     */
    fun removeDetachedViews() {
        runnable?.let {
            handler.removeCallbacks(it)
            runnable = null
        }
        collectWebViews().forEach { webView ->
            val view = webView.view ?: return@forEach
            if (ViewAttachPolicy.shouldRemove(classifyView(view))) {
                (view.parent as ViewGroup).removeView(view)
            }
        }
    }

    /**
     * A view with no parent is detached. A parent that is a Flutter mutator or a platform-view
     * wrapper means a platform view. Any other parent means the host view tree.
     */
    private fun classifyView(view: View) =
        when (view.parent) {
            null -> ViewAttachState.DETACHED
            is FlutterMutatorView, is PlatformViewWrapper ->
                ViewAttachState.PLATFORM_VIEW
            else -> ViewAttachState.HOST_TREE
        }

    /**
     * Prepares each headless WebView with its recorded size as initialSize. It skips a WebView if
     * the view or size is missing, or if the policy, treating the app as in the foreground, does
     * not return PREPARE.
     */
    fun prepareAll() {
        webViews.values.filterNotNull().forEach { webView ->
            val flutterWebView = webView.flutterWebView ?: return@forEach
            val view = flutterWebView.view ?: return@forEach
            val decision = ViewAttachPolicy.decide(classifyView(view), isForeground = true)
            if (decision != ViewAttachPolicy.Decision.PREPARE) {
                return@forEach
            }
            val size = webView.size?.toMap() ?: return@forEach
            webView.prepare(mapOf("initialSize" to size))
        }
    }

    /**
     * distinct makes a WebView that is both headless and kept alive get handled once.
     */
    private fun collectWebViews(): List<FlutterWebView> =
        (webViews.values.mapNotNull { it?.flutterWebView } +
            (plugin.inAppWebViewManager?.keepAliveWebViews?.values ?: emptyList()))
            .filterNotNull()
            .distinct()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method !in setOf("ownCodeSandbox", "retireCodeSandbox")) {
            super.onMethodCall(call, result)
            return
        }
        try {
            // A missing id or an unknown slot throws, and the reply is bounded_operation_failed
            // with the exception's class name. For example, retiring an id that was never owned
            // reports IllegalStateException.
            val id = requireNotNull(call.argument<String>("id"))
            if (call.method == "ownCodeSandbox") {
                // Purge retired slots, keeping the 127 most recent ones.
                sandboxes.entries.filter { it.value.isRetired }.dropLast(127)
                    .forEach { sandboxes.remove(it.key) }
                // An existing id keeps its slot, even a retired one, and run then builds no view
                // for it.
                sandboxes.putIfAbsent(id, RetirableSlot())
                result.success(true)
                return
            }
            val slot = checkNotNull(sandboxes[id])
            // A forced retire completes now, so onRetired replies at once. Without force, the
            // reply waits until the slot retires or fails.
            if (call.argument<Any>("force") == true) {
                slot.retire(force = true)
            }
            slot.onRetired(
                onError = { replyError(result, it) },
                onRetired = { replySuccess(result, it) }
            )
        } catch (error: Exception) {
            result.error("bounded_operation_failed", error.javaClass.simpleName, null)
        }
    }

    /**
     * A retired slot ends the call without building a view. An id with no slot gets the base
     * manager's plain headless view.
     */
    override fun run(id: String, params: HashMap<String, Any?>) {
        val slot = sandboxes[id]
        if (slot?.isRetired == true) {
            return
        }
        // The view is created with no activity set; the activity is restored afterwards.
        val activity = plugin.activity
        plugin.activity = null
        try {
            if (slot == null) {
                super.run(id, params)
            } else {
                val flutterWebView = FlutterWebView(plugin, plugin.applicationContext, id, params)
                val webView = SandboxWebView(id, flutterWebView, slot, plugin)
                // attach throws if the slot already holds a target; the new WebView is destroyed
                // and the finally block still restores the activity.
                val holder = WebViewHolder(webView, flutterWebView)
                try {
                    slot.attach(holder)
                } catch (error: IllegalStateException) {
                    holder.destroy()
                    throw error
                }
                // The WebView is registered only after attach succeeds.
                webViews[id] = webView
                webView.prepare(params)
                webView.onWebViewCreated()
                flutterWebView.makeInitialLoad(params)
            }
        } finally {
            plugin.activity = activity
        }
        // Once the activity is restored, the entry for id is prepared again with the same params.
        if (activity != null) {
            webViews[id]?.prepare(params)
        }
    }

    private fun replySuccess(result: MethodChannel.Result, retired: Map<String, Any>) {
        result.success(retired)
    }

    private fun replyError(result: MethodChannel.Result, error: Exception) {
        result.error("bounded_operation_failed", error.javaClass.simpleName, null)
    }

    private class SandboxWebView(
        id: String,
        flutterWebView: FlutterWebView,
        private val slot: RetirableSlot,
        plugin: InAppWebViewFlutterPlugin
    ) : HeadlessInAppWebView(plugin, id, flutterWebView) {
        /**
         * slot.dispose runs the base dispose at most once, and never after retirement, and then
         * queues a retire on the target.
         */
        override fun dispose() {
            slot.dispose { super.dispose() }
        }
    }
}
