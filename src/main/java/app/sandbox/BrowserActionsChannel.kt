/*
 * Exposes a Flutter method channel that lets Dart drive a headless WebView through a script
 * injected into an isolated JavaScript world. Each Dart session key maps to one BrowserSession.
 * The session installs the script and a message bridge, learns the current document from "ready"
 * messages, and runs queued page calls one at a time. Replies come back over the bridge tagged
 * with operation id and document, and a main-looper timer bounds each call. Bind must succeed
 * before probe, call or cancel do anything for a key, and close or release tears the bridge down.
 */
package app.sandbox

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewOutcomeReceiver
import com.pichillilorenzo.flutter_inappwebview_android.InAppWebViewFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns every session created through the channel and registers itself as the channel's handler on
 * construction.
 */
internal class BrowserActionsChannel(private val engine: FlutterEngine) : MethodChannel.MethodCallHandler {
  /**
   * Insertion-ordered, so release retires sessions in the order they were bound.
   */
  private val sessions = linkedMapOf<String, BrowserSession>()
  /**
   * Deadline timers are posted to the main looper, so they run on the same thread as channel
   * callbacks rather than concurrently with them.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "unboundchat/android_browser_actions")

  init {
    channel.setMethodCallHandler(this)
  }

  fun release() {
    // Retires each session before clearing the map, so every pending result gets a cancellation
    // before the handler is detached.
    sessions.values.toList().forEach { it.retire() }
    sessions.clear()
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Tracks how far the request got; reportFailure sends it as "stage", so a Dart caller can tell
    // which step failed.
    var stage = "arguments"
    // A missing "session" argument makes requireNotNull throw IllegalArgumentException, which
    // reportFailure maps to browser_native_invalid_request with stage "arguments".
    val key = try { requireNotNull(call.argument<String>("session")) } catch (error: Exception) { return reportFailure(result, error, stage) }
    val method = call.method ?: return result.notImplemented()
    // Failures are reported under the name of the requested method unless a finer stage is set.
    stage = method
    try { when (method) {
      "bind" -> {
        stage = "bind_feature"
        // A duplicate session key throws IllegalStateException and is reported as
        // browser_native_boundary_unavailable with stage bind_feature.
        check(!sessions.containsKey(key))
        // If ActionValidator.isEnabled rejects the feature-support flag, bind answers false
        // instead of an error.
        if (!ActionValidator.isEnabled(WebViewFeature.isFeatureSupported(WebViewFeature.JS_INJECTION_IN_FRAME_AND_WORLD))) return result.success(false)
        stage = "bind_view"
        val provider = engine.plugins.get(InAppWebViewFlutterPlugin::class.java) as? InAppWebViewFlutterPlugin
        val viewId = requireNotNull(call.argument<String>("view"))
        // Resolves the WebView of a headless view that the InAppWebView plugin already manages; an
        // unknown view id ends here with stage bind_view.
        val webView = provider?.headlessInAppWebViewManager?.webViews?.get(viewId)?.flutterWebView?.webView ?: throw IllegalStateException("Required value was null.")
        stage = "bind_world"
        val session = BrowserSession(webView, requireNotNull(call.argument<String>("key")))
        // The session is registered before install so a failed install can be undone by removing
        // and retiring it, leaving no stale entry under the key.
        sessions[key] = session
        stage = "bind_install"
        try {
          session.install(requireNotNull(call.argument<String>("script")))
        } catch (error: Exception) {
          sessions.remove(key); session.retire()
          throw error
        }
        result.success(true)
      }
      "probe" -> sessions[key]?.queryReady(result) ?: result.error("browser_native_session_missing", null, null)
      "call" -> sessions[key]?.enqueue(method = requireNotNull(call.argument<String>("method")).also { require(ActionValidator.allowedActions.contains(it)) }, args = JSONObject(call.argument<Map<*, *>>("args") ?: emptyMap<Any?, Any?>()), operationId = requireNotNull(call.argument<String>("operation")), deadlineMs = requireNotNull(call.argument<Number>("deadlineMs")).toLong(), result = result) ?: result.error("browser_native_session_missing", null, null)
      "cancel" -> sessions[key]?.finishOperation(requireNotNull(call.argument<String>("operation"))).also { result.success(null) }
      "close" -> sessions.remove(key).also { it?.retire(); result.success(null) }
      else -> result.notImplemented()
    } } catch (error: Exception) { reportFailure(result, error, stage) }
  }

  private fun reportFailure(result: MethodChannel.Result, error: Exception, stage: String) {
    // Argument problems (require, requireNotNull) become browser_native_invalid_request; any other
    // exception, including a failed check, becomes browser_native_boundary_unavailable.
    result.error(if (error is IllegalArgumentException) "browser_native_invalid_request" else "browser_native_boundary_unavailable", null, mapOf("stage" to stage, "nativeType" to error.javaClass.simpleName, "nativeReason" to "platform_unclassified"))
  }

  /**
   * Per-WebView state: the isolated world, the bridge, the current document, and a queue in which
   * only the head action is ever running.
   */
  private inner class BrowserSession(private val webView: WebView, private val sessionKey: String) {
    /**
     * A random world name keeps this session's script state apart from the page and from other
     * sessions on the same WebView.
     */
    private val executionWorld = WebViewCompat.getExecutionWorld(webView, "unboundchat-agent-${UUID.randomUUID()}")
    /**
     * Dashes are stripped so the random bridge name stays a plain JavaScript identifier.
     */
    private val bridgeName = "UBNative${UUID.randomUUID().toString().replace("-", "")}"
    private var scriptHandle: ScriptHandler? = null
    /**
     * Reply proxy of the frame that last sent "ready"; null until the page announces itself and
     * again after retire, and dispatch waits while it is null.
     */
    private var executor: JavaScriptReplyProxy? = null
    private var documentId: String? = null
    private var activeTarget: JSONObject? = null
    private var scrollTarget: JSONObject? = null
    private var closed = false
    /**
     * Incremented only for act calls that pass validation; the value is sent as nativeSequence and
     * later passed to nativeCancel.
     */
    private var sequence = 0L
    private val queue = BoundedQueue<PendingAction>()
    /**
     * Both maps describe only the current document and are cleared when it changes or when a new
     * snapshot arrives.
     */
    private val nodesByRef = linkedMapOf<String, JSONObject>(); private val effects = linkedMapOf<String, JSONObject>()

    fun install(script: String) {
      // The listener is added before the script is injected, so the first ready message already
      // has a receiver.
      WebViewCompat.addWebMessageListener(webView, bridgeName, setOf("*"), executionWorld) { _, message, _, isMainFrame, reply -> handleMessage(message, isMainFrame, reply) }
      // The leading semicolon keeps the appended ready post separate from the end of the supplied
      // script; the ready post expects that script to define
      // window[sessionKey].documentIdentity().
      val readyScript = ";$bridgeName.postMessage(JSON.stringify({kind:'ready',doc:window[${JSONObject.quote(sessionKey)}].documentIdentity().doc,url:location.href}));"
      scriptHandle = WebViewCompat.addJavaScriptOnEvent(webView, script + readyScript, WebViewCompat.INJECTION_EVENT_DOCUMENT_START, setOf("*"), executionWorld)
    }

    fun retire() {
      if (closed) return
      closed = true
      // Queued actions are cancelled with dispatchNext false, because nothing may start once the
      // session is closed.
      queue.drain().forEach { it.rejectWith("browser_native_cancelled", dispatchNext = false) }
      executor?.executeJavaScript("window[${JSONObject.quote(sessionKey)}].nativeRetire()", object : WebViewOutcomeReceiver<String, JavaScriptExecutionException> {
        override fun onResult(value: String) = Unit
        // If the page-side retire call fails, loading is stopped.
        override fun onError(error: JavaScriptExecutionException) = webView.stopLoading()
      })
      executor = null; documentId = null; nodesByRef.clear(); effects.clear()
      scriptHandle?.remove()
      WebViewCompat.removeWebMessageListener(webView, executionWorld, bridgeName)
    }

    fun enqueue(method: String, args: JSONObject, operationId: String, deadlineMs: Long, result: MethodChannel.Result) {
      // A closed session throws IllegalStateException, reported as boundary_unavailable under
      // stage "call".
      check(!closed)
      // Deadlines outside 1..25000 ms are rejected as invalid requests; for example, 30000 fails
      // here before anything is queued.
      require(deadlineMs in 1..25000)
      val action = PendingAction(method, args, operationId, result)
      if (!queue.offer(action)) return result.error("browser_native_queue_full", null, null)
      // The timer starts at enqueue, so time spent waiting behind earlier actions counts toward
      // the deadline.
      handler.postDelayed(action.timeoutTask, deadlineMs)
      // Only a new head is dispatched here; later entries start when the action ahead of them
      // finishes.
      if (queue.peek() === action) dispatch(action)
    }

    /**
     * Cancelling from Dart goes through the timeout path, so a cancelled operation is answered
     * with browser_native_action_timeout (or action_unknown if a page cancel cannot be sent).
     */
    fun finishOperation(operationId: String) = queue.find { matchesId(operationId, it) }?.onTimeout()

    fun queryReady(result: MethodChannel.Result) {
      val probe = executor
      if (closed || probe == null) return result.success(false)
      probe.executeJavaScript("true", object : WebViewOutcomeReceiver<String, JavaScriptExecutionException> {
        // Answers true only when the bridge world still evaluates "true" and the session was not
        // closed while waiting.
        override fun onResult(value: String) = result.success(!closed && value == "true")
        override fun onError(error: JavaScriptExecutionException) = result.error("browser_native_boundary_unavailable", null, null)
      })
    }

    private fun matchesId(operationId: String, action: PendingAction) = action.operationId == operationId

    private fun handleMessage(message: WebMessageCompat, isMainFrame: Boolean, originatingReply: JavaScriptReplyProxy) {
      // Subframe messages and messages arriving after retire are ignored.
      if (!isMainFrame || closed) return
      try {
        val request = JSONObject(requireNotNull(message.data))
        if (request.optString("kind") == "ready") {
          // A document announced itself; per-document state is dropped when it is a new one.
          val document = request.getString("doc")
          // The head action is captured before documentId is updated so its tracker can compare
          // against the document it was dispatched in.
          val currentAction = queue.peek()?.takeIf { it.tracker.documentChanged(document) }
          if (documentId != document) {
            activeTarget = null
            scrollTarget = null
            nodesByRef.clear()
            effects.clear()
          }
          documentId = document
          executor = originatingReply
          currentAction?.let { pending ->
            val url = request.getString("url")
            val result = pending.tracker.navigationResult(document, url)
            if (result != null) {
              pending.succeed(result)
            } else {
              pending.rejectWith("browser_native_document_changed", dispatchNext = false)
            }
          }
          // Starts an action that was enqueued before any ready message; dispatch returned early
          // then because executor was null.
          queue.peek()?.takeIf { !it.dispatched }?.let(::dispatch)
          return
        }
        val action = queue.peek() ?: return
        val reply = request
        // Drops replies whose id or document do not match the head's tracker, such as late replies
        // from an earlier operation or page.
        if (!action.tracker.matchesReply(reply.optString("id"), reply.optString("doc"), isMainFrame)) return
        if (request.optString("kind") == "input") {
          // An "input" message comes from the nativeDispatch callback and only records an
          // acknowledgement; the action stays pending until its result arrives.
          action.tracker.tryAcknowledge(
            reply.optString("id"),
            reply.optString("doc"),
            isMainFrame,
            reply.opt("sequence"),
            action.sequence,
            action.method,
            action.args.optString("action"),
          )
          return
        }
        if (reply.has("error")) return action.rejectWith(action.failureCode, reason = "promise_rejected")
        val value = reply.opt("result")
        // A snapshot result rebuilds the ref map only if it describes the current document; e.g.
        // nodes [{ref:"n1"}] let a later act with ref "n1" be pinned to that node.
        if (action.method == "snapshot" && value is JSONObject && value.optString("doc") == documentId && ActionValidator.isExtractStart(value)) {
          nodesByRef.clear()
          effects.clear()
          activeTarget = value.optJSONObject("nativeActive")
          scrollTarget = value.optJSONObject("nativeScroll")
          val nodes = value.optJSONArray("nodes") ?: JSONArray()
          for (index in 0 until nodes.length()) {
            val node = nodes.getJSONObject(index)
            nodesByRef[node.getString("ref")] = node
          }
        }
        if (action.method == "classifyEffect" && value is JSONObject) effects[ActionValidator.effectKey(action.args)] = value
        // An act result that the tracker classifies as a timeout code is not completed here; the
        // deadline timer settles it.
        if (action.method == "act" && value is JSONObject && action.tracker.isTimeout(value.optString("code"))) return
        action.succeed(value)
      } catch (_: Exception) {
        // Unparseable data fails the head action with reply_invalid, which also lets the next
        // action start.
        queue.peek()?.rejectWith("browser_native_reply_invalid")
      }
    }

    private fun dispatch(action: PendingAction) {
      // Runs only for the live head that has not started yet; with no executor the action stays
      // queued until a ready message arrives.
      if (closed || action.tracker.isConsumed || action.dispatched) return
      val method = action.method
      val args = action.args
      val probe = executor ?: return
      // executor and documentId are set together on ready and cleared together on retire, so a
      // document is known whenever an executor exists.
      val document = checkNotNull(documentId)
      action.code = document
      action.tracker = OperationTracker(action.operationId, document)
      action.dispatched = true
      if (method == "act") {
        // Pin the action to the node known from the last snapshot of this document.
        val target = when {
          args.has("ref") -> nodesByRef[args.optString("ref")]
          // press and scroll without a ref fall back to the focused or scroll target from the last
          // snapshot, and args are flagged so the page script knows which one was used.
          args.optString("action") == "press" -> activeTarget?.also { args.put("nativeActive", true) }
          args.optString("action") == "scroll" -> scrollTarget?.also { args.put("nativeScroll", true); args.put("page", true) }
          else -> null
        }
        val effect = ActionValidator.resolveEffect(args, target, effects)
        val rejected = ActionValidator.validateRef(document, args, target, effect)
        // A rejected ref completes the act successfully with a failure object instead of an error,
        // and the next action is dispatched.
        if (rejected != null) return action.succeed(buildFailure(rejected))
        sequence += 1
        action.sequence = sequence
        args.put("nativeSequence", sequence)
        // With org.json, putting a null target leaves the "node" key out of the fence.
        args.put("nativeFence", JSONObject().put("node", target).put("effect", effect))
      }
      // Arrow function the page-side act calls; it posts an "input" message carrying the operation
      // id, document and sequence.
      val dispatchSignal = "()=> $bridgeName.postMessage(JSON.stringify({kind:'input',id:${JSONObject.quote(action.operationId)},doc:${JSONObject.quote(document)},sequence:${action.sequence}}))"
      val call = if (method == "act") {
        "window[${JSONObject.quote(sessionKey)}].act(Object.assign(${args},{nativeDispatch:$dispatchSignal}))"
      } else {
        "window[${JSONObject.quote(sessionKey)}].$method($args)"
      }
      // The outcome of the call is posted back over the bridge, tagged with operation and document.
      val script = "void Promise.resolve().then(()=> $call).then(result=>$bridgeName.postMessage(JSON.stringify({id:${JSONObject.quote(action.operationId)},doc:${JSONObject.quote(document)},result})),()=> $bridgeName.postMessage(JSON.stringify({id:${JSONObject.quote(action.operationId)},doc:${JSONObject.quote(document)},error:true})));"
      // A synchronous exception and a callback error both reject with failureCode; if an error
      // arrives after the action has already finished, nothing more is sent.
      try { probe.executeJavaScript(script, object : WebViewOutcomeReceiver<String, JavaScriptExecutionException> {
        override fun onResult(value: String) = Unit
        override fun onError(error: JavaScriptExecutionException) = action.rejectWith(action.failureCode, reason = "execution_callback")
      }) } catch (_: Exception) {
        action.rejectWith(action.failureCode, reason = "execution_throw")
      }
    }

    /**
     * Builds the result shape of a failed act; revisions are 0, and a placeholder URL is used when
     * the WebView reports none.
     */
    private fun buildFailure(code: String): JSONObject = JSONObject().put("code", code).put("ok", false).put("beforeRev", 0).put("afterRev", 0).put("url", webView.url ?: "https://invalid.invalid/").put("doc", documentId).put("navigated", false).put("changedRefs", JSONArray())

    /**
     * One queued channel request; its result is answered exactly once through finish.
     */
    private inner class PendingAction(val method: String, val args: JSONObject, val operationId: String, val result: MethodChannel.Result) {
      var sequence = 0L; var dispatched = false; var code = ""; var tracker = OperationTracker(operationId, "")
      val timeoutTask: Runnable = Runnable { onTimeout() }
      // Failures of act are reported as browser_native_action_unknown, and failures of every other
      // method as browser_native_failure.
      val failureCode get() = if (method == "act") "browser_native_action_unknown" else "browser_native_failure"
      fun succeed(value: Any?) { if (!finish(true)) return; result.success(ActionValidator.jsonValue(value)) }
      fun rejectWith(resultCode: String, dispatchNext: Boolean = true, reason: String? = null) { if (!finish(dispatchNext)) return; result.error(resultCode, null, reason?.let { mapOf("nativeReason" to it) }) }
      // Proceeds only when tracker.consume() returns true; afterwards the timer is cancelled, and
      // the next head is dispatched only if this action was actually removed from the queue.
      private fun finish(dispatchNext: Boolean): Boolean {
        if (!tracker.consume()) return false
        handler.removeCallbacks(timeoutTask)
        val removed = queue.remove(this)
        if (dispatchNext && removed) queue.peek()?.let(::dispatch)
        return true
      }
      fun onTimeout() {
        if (tracker.isConsumed) return
        // A dispatched act first asks the page to cancel by its sequence number; if that call
        // throws, it is reported as action_unknown instead of a timeout.
        if (method == "act" && dispatched) {
          try { executor?.executeJavaScript("window[${JSONObject.quote(sessionKey)}].nativeCancel($sequence)", object : WebViewOutcomeReceiver<String, JavaScriptExecutionException> {
            override fun onResult(value: String) = Unit
            override fun onError(error: JavaScriptExecutionException) = rejectWith("browser_native_action_unknown")
          }) } catch (_: Exception) { return rejectWith("browser_native_action_unknown") }
        }
        // Rejects immediately without waiting for the cancel outcome; a later cancel error finds
        // the action consumed and sends nothing.
        rejectWith("browser_native_action_timeout")
      }
    }
  }
}
