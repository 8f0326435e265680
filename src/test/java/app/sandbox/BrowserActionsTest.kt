/*
 * Exercises two native channels on real FlutterEngines under Robolectric. The headless WebView
 * channel owns, runs and retires code sandbox views. The browser actions channel binds a session
 * to a WebView, sends operation scripts to the page and matches the page's posted JSON replies to
 * pending calls. Page replies are simulated with Provider.postMessage, and the Reply it returns
 * records each evaluated script with its callback. A session must be bound before probe, call or
 * close succeed, and calls on one session run one at a time in the order they were sent.
 */
package app.sandbox

import android.os.Looper
import android.webkit.WebView
import androidx.webkit.internal.ApiFeature
import com.jalvinex.unboundchat.MainActivity
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.DartReply
import io.flutter.plugins.GeneratedPluginRegistrant
import org.chromium.support_lib_glue.SupportLibReflectionUtil as Provider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Browser actions and the code sandbox, on an engine set up as the schedule engine sets up its plugins, and on the UI engine under MainActivity.
@RunWith(RobolectricTestRunner::class)
class BrowserActionsTest {
    /**
     * The final false turns off automatic plugin registration, so only the generated registrant
     * and InAppWebViewPlugin.install add plugins.
     */
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication(), null, FlutterJNI(), null, false).also {
        GeneratedPluginRegistrant.registerWith(it)
        InAppWebViewPlugin.install(it)
    }
    private val messenger = engine.dartExecutor.binaryMessenger
    /**
     * The headless manager's map from view id to view, used to reach the platform WebView and to
     * see when a sandbox entry is removed.
     */
    private val webViews = (engine.plugins.get(InAppWebViewFlutterPlugin::class.java) as InAppWebViewFlutterPlugin)
        .headlessInAppWebViewManager!!.webViews

    private fun headless(method: String, args: Map<String, Any?>) =
        messenger.dartCall("com.pichillilorenzo/flutter_headless_inappwebview", method, args)

    /**
     * Every action carries session "s", so all calls in one test share a single session.
     */
    private fun actions(method: String, vararg args: Pair<String, Any?>) =
        messenger.dartCall("unboundchat/android_browser_actions", method, mapOf("session" to "s", *args))

    /**
     * Runs a headless view at a 10x10 initial size and returns the platform WebView behind it.
     */
    private fun run(id: String): WebView {
        headless("run", mapOf("id" to id, "params" to mapOf("initialSize" to mapOf("width" to 10, "height" to 10))))
        return webViews[id]!!.flutterWebView!!.webView!!
    }

    /**
     * deadlineMs defaults to 5000 ms; the queue test passes 0 to get a rejection and 100 to force
     * an expiry.
     */
    private fun call(method: String, operation: String, args: Map<String, Any?> = emptyMap(), deadlineMs: Int = 5000) =
        actions("call", "method" to method, "operation" to operation, "args" to args, "deadlineMs" to deadlineMs)

    /**
     * Action results come back as JSON strings; this parses one so single fields can be read.
     */
    private fun json(reply: DartReply) = JSONObject(reply.value as String)

    /** A bound session on a headless WebView whose page announced document d1. */
    private fun boundPage(): Pair<WebView, Provider.Reply> {
        val view = run("v")
        // Binding installs the script under the key __ub; a reply of true means the session is
        // bound.
        assertEquals(true, actions("bind", "view" to "v", "key" to "__ub", "script" to "window.__ub=agent();").value)
        return view to ready(view, "d1")
    }

    /**
     * Posts a ready message announcing document doc at a URL built from it; the returned Reply is
     * the proxy that later scripts for that document go through.
     */
    private fun ready(view: WebView, doc: String) =
        Provider.postMessage(view, JSONObject().put("kind", "ready").put("doc", doc).put("url", "https://example.com/$doc").toString())

    /**
     * Posts the result for operation id, tagged with the document it came from.
     */
    private fun page(view: WebView, id: String, doc: String, result: JSONObject) =
        Provider.postMessage(view, JSONObject().put("id", id).put("doc", doc).put("result", result).toString())

    @Test
    fun codeSandboxRetiresItsWebViewThroughTheSlot() {
        assertEquals(true, headless("ownCodeSandbox", mapOf("id" to "s1")).value)
        val view = run("s1")
        // force true makes the retire reply at once with forced true, unlike the unforced path,
        // which waits for dispose and an idle looper.
        val retired = headless("retireCodeSandbox", mapOf("id" to "s1", "force" to true)).value as Map<*, *>
        assertEquals(true, retired["retired"])
        assertEquals(true, retired["forced"])
        // The slot held the view, so the renderer was asked for (the host's WebView runs none).
        assertEquals("not_running", retired["renderer"])
        // The result carries exactly these four keys.
        assertEquals(setOf("retired", "forced", "renderer", "rendererErrorType"), retired.keys)
        assertTrue(shadowOf(view).wasDestroyCalled())
        assertNull(webViews["s1"])
        // A later retire answers the first result; a retired slot takes no new view.
        assertEquals(retired, headless("retireCodeSandbox", mapOf("id" to "s1")).value)
        // Running a view under the retired id leaves no entry in the map.
        headless("run", mapOf("id" to "s1", "params" to emptyMap<String, Any?>()))
        assertNull(webViews["s1"])
        // Both an unknown id and a missing id fail with the same code.
        assertEquals("bounded_operation_failed", headless("retireCodeSandbox", mapOf("id" to "unknown")).errorCode)
        assertEquals("bounded_operation_failed", headless("ownCodeSandbox", emptyMap()).errorCode)
    }

    @Test
    fun unforcedRetireAnswersOnIdleAfterTheViewIsDisposed() {
        headless("ownCodeSandbox", mapOf("id" to "s2"))
        val view = run("s2")
        // Unforced, so the reply is held until the view is gone.
        val retire = headless("retireCodeSandbox", mapOf("id" to "s2", "force" to false))
        // Disposes the view over its own channel, whose name is the base name plus "_" and the id.
        messenger.dartCall("com.pichillilorenzo/flutter_headless_inappwebview_s2", "dispose", null)
        // Still pending right after dispose; only idling the main looper delivers the answer.
        assertFalse(retire.replied)
        // No page load follows the dispose.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(view).wasDestroyCalled())
        // The renderer is not_requested and the error type is none because this retire was not
        // forced.
        assertEquals(
            mapOf("retired" to true, "forced" to false, "renderer" to "not_requested", "rendererErrorType" to "none"),
            retire.value,
        )
    }

    @Test
    fun theUiEngineCarriesTheSandboxAndItsViewsFollowMainActivity() {
        // Builds MainActivity fully and idles the main looper so the UI engine's setup has
        // finished.
        fun host() = Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
        val first = host()
        // MainActivity caches the UI engine under this id, and the sandbox calls below use its
        // messenger.
        val ui = FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")!!
        val messenger = ui.dartExecutor.binaryMessenger
        fun headless(method: String, args: Map<String, Any?>) =
            messenger.dartCall("com.pichillilorenzo/flutter_headless_inappwebview", method, args)
        // The UI engine's messenger carries the browser actions channel as well.
        assertTrue("unboundchat/android_browser_actions" in messenger.registeredChannels())
        assertEquals(true, headless("ownCodeSandbox", mapOf("id" to "s3")).value)
        headless("run", mapOf("id" to "s3", "params" to mapOf("initialSize" to mapOf("width" to 10, "height" to 10))))
        val view = (ui.plugins.get(InAppWebViewFlutterPlugin::class.java) as InAppWebViewFlutterPlugin)
            .headlessInAppWebViewManager!!.webViews["s3"]!!.flutterWebView!!.webView!!
        // While the first activity hosts the engine, the sandbox view sits under its decor view.
        assertTrue(view.rootView === first.get().window.decorView)
        // The next host takes the engine: the view leaves the first one's tree and is prepared into its own.
        val second = host()
        assertTrue(view.rootView === second.get().window.decorView)
        // Destroying the second host leaves the view with no parent, and the sandbox can still be
        // retired afterward.
        second.pause().stop().destroy()
        assertNull(view.parent)
        assertEquals(true, (headless("retireCodeSandbox", mapOf("id" to "s3", "force" to true)).value as Map<*, *>)["retired"])
        // Tears down the first activity and the cached engine so they do not outlive this test.
        first.destroy()
        ui.destroy()
    }

    @Test
    fun browserSessionBindsCallsValidatesCancelsAndCloses() {
        val (view, proxy) = boundPage()
        val installed = Provider.page(view)
        // The injected script is the bind script followed by a postMessage on the single listener,
        // whose name is generated; close must remove both.
        assertTrue(installed.scripts.single().source.startsWith("window.__ub=agent();;${installed.listeners.single().name}.postMessage"))
        // probe evaluates a script on the page, and answering its callback with "true" makes the
        // probe reply true.
        assertEquals(true, actions("probe").also { proxy.calls.last().callback.onSuccess("true") }.value)

        val snapshot = call("snapshot", "op1")
        // The snapshot runs as a call on the object stored under window["__ub"], with empty
        // options.
        assertTrue(proxy.calls.last().script.contains("window[\"__ub\"].snapshot({})"))
        val nodes = JSONObject("""{"doc":"d1","nodes":[{"ref":"e1","role":"button","name":"Go"}]}""")
        page(view, "op1", "d1", nodes)
        // The reply value is the page's result JSON passed through unchanged.
        assertEquals(nodes.toString(), snapshot.value)

        // The act is checked against the snapshot's nodes before it reaches the page.
        val sent = proxy.calls.size
        // e9 is not among the snapshot's refs, so the call answers ok false with STALE_REF and
        // sends no script.
        val stale = call("act", "op2", mapOf("ref" to "e9", "action" to "click", "doc" to "d1"))
        assertEquals(false, json(stale).getBoolean("ok"))
        assertEquals("STALE_REF", json(stale).getString("code"))
        val click = call("act", "op3", mapOf("ref" to "e1", "action" to "click", "doc" to "d1"))
        // The act forwarded to the page is numbered nativeSequence 1.
        assertTrue(proxy.calls.last().script.contains("\"nativeSequence\":1"))
        page(view, "op3", "d1", JSONObject().put("ok", true))
        assertEquals(true, json(click).getBoolean("ok"))
        // Only the valid act added a script; the stale one sent nothing.
        assertEquals(sent + 1, proxy.calls.size)

        val waiting = call("waitFor", "op4")
        // cancel replies null at once, and the cancelled wait answers with the timeout code.
        actions("cancel", "operation" to "op4").let { assertTrue(it.replied); assertNull(it.value) }
        assertEquals("browser_native_action_timeout", waiting.errorCode)

        assertEquals(true, actions("close").replied)
        // close runs nativeRetire on the page and removes the installed script and listener.
        assertTrue(proxy.calls.last().script.contains("nativeRetire()"))
        assertTrue(installed.scripts.isEmpty() && installed.listeners.isEmpty())
        assertEquals("browser_native_session_missing", actions("probe").errorCode)
        // Without the session key the request fails while its arguments are read, reported as
        // stage "arguments".
        val missing = messenger.dartCall("unboundchat/android_browser_actions", "probe", emptyMap<String, Any>())
        assertEquals("browser_native_invalid_request", missing.errorCode)
        assertEquals("arguments", (missing.errorDetails as Map<*, *>)["stage"])
    }

    @Test
    fun bindAnswersFalseWithoutTheScriptFeature() {
        run("v")
        // androidx.webkit reads the provider's features once per sandbox; its test hook takes one away.
        ApiFeature.getWebViewApkFeaturesForTesting().remove("JS_INJECTION_IN_FRAME_AND_WORLD")
        try {
            // Without the feature, bind replies false rather than an error.
            assertEquals(false, actions("bind", "view" to "v", "key" to "__ub", "script" to "").value)
        } finally {
            // Restored in finally so that a failed assertion does not leave the feature missing.
            ApiFeature.getWebViewApkFeaturesForTesting().add("JS_INJECTION_IN_FRAME_AND_WORLD")
        }
    }

    @Test
    fun queuedCallsRunInTurnAndExpireAtTheirDeadline() {
        val (view, proxy) = boundPage()
        // A zero deadline is refused, and so is the eval method.
        assertEquals("browser_native_invalid_request", call("snapshot", "x", deadlineMs = 0).errorCode)
        assertEquals("browser_native_invalid_request", call("eval", "x").errorCode)
        // op1 has a 100 ms deadline and op2 waits behind it, so op2's script has not been sent
        // yet.
        val first = call("waitStable", "op1", deadlineMs = 100)
        val second = call("errors", "op2")
        assertFalse(proxy.calls.last().script.contains("op2"))
        // After 100 ms op1 expires and op2 becomes the head, so its script is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("browser_native_action_timeout", first.errorCode)
        assertTrue(proxy.calls.last().script.contains("\"op2\""))
        // A late reply to the expired call is dropped; the head's own reply answers it.
        page(view, "op1", "d1", JSONObject().put("late", true))
        assertFalse(second.replied)
        page(view, "op2", "d1", JSONObject())
        // An empty result object comes back as "{}".
        assertEquals("{}", second.value)
    }

    @Test
    fun documentChangeSettlesTheHeadAction() {
        val (view, proxy) = boundPage()
        // The snapshot makes e1 a known ref, so the act below is forwarded.
        call("snapshot", "op0").also { page(view, "op0", "d1", JSONObject("""{"doc":"d1","nodes":[{"ref":"e1"}]}""")) }
        // An acknowledged act answering TIMEOUT waits for the navigation it caused.
        val click = call("act", "op1", mapOf("ref" to "e1", "action" to "click", "doc" to "d1"))
        // The page's input message with sequence 1 acknowledges the act for op1.
        Provider.postMessage(view, """{"kind":"input","id":"op1","doc":"d1","sequence":1}""")
        // TIMEOUT on an acknowledged act is held back rather than returned.
        page(view, "op1", "d1", JSONObject().put("code", "TIMEOUT"))
        assertFalse(click.replied)
        // ready for d2 settles the held act as navigated with the new doc, and its Reply becomes
        // the proxy for later calls.
        val next = ready(view, "d2")
        assertEquals(true, json(click).getBoolean("navigated"))
        assertEquals("d2", json(click).getString("doc"))
        // An action caught by a document change without acknowledgement fails, and later
        // calls run through the new document's reply proxy.
        val read = call("extract", "op2")
        // op2's script goes through the d2 proxy.
        assertTrue(next.calls.last().script.contains("\"op2\""))
        ready(view, "d3")
        assertEquals("browser_native_document_changed", read.errorCode)
        // The first document's proxy never saw op2.
        assertTrue(proxy.calls.none { it.script.contains("\"op2\"") })
    }
}
