/*
 * Bridges one Flutter method channel to UpdateStateMachine, turning each call into a
 * PendingRequest that answers at most once. The handler adds the request to pending and arms a
 * per-method deadline. It then hands the session reply and liveness callbacks bound to that
 * request. Whichever comes first among the session's reply, the deadline and dispose completes the
 * request. Completion cancels the deadline and any observation, and removes the request from
 * pending before replying.
 */
package com.jalvinex.unboundchat.update

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * host identifies this channel's owner to the session, and dispose detaches it. scheduleDeadline
 * takes a delay in milliseconds and an action, and returns a canceller.
 */
internal class PlayUpdateCommandChannel(
    private val host: Any,
    private val session: UpdateStateMachine,
    messenger: BinaryMessenger,
    scheduleDeadline: (Long, () -> Unit) -> () -> Unit,
) {
    private val channel = MethodChannel(messenger, "com.jalvinex.unboundchat/play_update")
    /**
     * Requests still awaiting an answer, kept so that dispose can expire them.
     */
    private val pending = mutableSetOf<PendingRequest>()

    init {
        channel.setMethodCallHandler { call, result ->
            // Deadline in milliseconds before the pending call answers "timedOut".
            val timeout = when (call.method) {
                "check" -> 6_000L
                "reconcile" -> 6_000L
                "launch" -> 60_000L
                "observe" -> 900_000L
                "restart" -> 15_000L
                else -> return@setMethodCallHandler result.notImplemented()
            }
            // pending holds only unanswered requests, because completing removes the request
            // through this callback.
            val request = PendingRequest(result, pending::remove)
            // Added before the session is called, so a reply that arrives during the call still
            // finds the request and removes it.
            pending += request
            // Example: observe arms a 900000 ms deadline, which is fifteen minutes, and expire
            // then answers timedOut unless the work replied first.
            request.setCancelDeadline(scheduleDeadline(timeout, request::expire))
            // reconcile passes this as-is, possibly null, while restart and observe substitute an
            // empty string.
            val operationId = call.argument<String>("operation")
            // Only check, reconcile and restart pass isPending as live. launch sends an empty
            // lease when none is given and treats a missing immediate as false.
            when (call.method) {
                "check" -> session.refresh(
                    host,
                    live = request::isPending,
                    reply = request::selection,
                )
                "reconcile" -> session.reconcileOperation(
                    host,
                    idHint = operationId,
                    live = request::isPending,
                    reply = request::status,
                )
                "launch" -> session.claimSelection(
                    host,
                    lease = call.argument<String>("lease") ?: "",
                    immediate = call.argument<Boolean>("immediate") == true,
                    reply = request::requiredWork,
                )
                "restart" -> session.requestOperation(
                    host,
                    operation = operationId.orEmpty(),
                    live = request::isPending,
                    reply = request::requiredWork,
                )
                "observe" -> {
                    // Stored so that a timeout or dispose also stops the observation when the
                    // request completes.
                    request.setCancelOperation(
                        session.observeWork(
                            operation = operationId.orEmpty(),
                            reply = request::work,
                        ),
                    )
                }
            }
        }
    }

    fun dispose() {
        // The host is detached first; then the handler goes and the remaining requests answer
        // timedOut.
        session.detachHost(host)
        // Removed before draining, so no new request can join pending while the existing ones
        // expire.
        channel.setMethodCallHandler(null)
        // Copied first because expire removes each request from pending through its finished
        // callback, which would break iteration over the live set.
        pending.toList().forEach(PendingRequest::expire)
    }

    /**
     * One Dart call's answer. Completion clears result, finished and both cancellers, so the
     * request keeps no references once answered.
     */
    class PendingRequest(
        result: MethodChannel.Result,
        finished: (PendingRequest) -> Unit,
    ) {
        private var result: MethodChannel.Result? = result
        private var finished: ((PendingRequest) -> Unit)? = finished
        private var cancelDeadline: () -> Unit = {}
        private var cancelOperation: () -> Unit = {}

        /**
         * Passed to the session as live, so the work can tell that the call was already answered
         * or expired.
         */
        val isPending: Boolean
            get() = result != null

        fun setCancelDeadline(cancel: () -> Unit) {
            cancelDeadline = cancel
        }

        fun setCancelOperation(cancel: () -> Unit) {
            cancelOperation = cancel
        }

        fun selection(selection: Map<*, *>?) {
            complete { result ->
                if (selection == null) result.error("unavailable", null, null) else result.success(selection)
            }
        }

        fun status(reconciliation: UpdateStateMachine.Reconciliation) {
            complete { result -> result.success(reconciliation.toMap()) }
        }

        fun requiredWork(work: UpdateStateMachine.Work?) {
            complete { result ->
                if (work == null) result.error("unavailable", null, null) else result.success(work.toMap())
            }
        }

        /**
         * Unlike requiredWork, a null work is answered as a success with null rather than an
         * "unavailable" error.
         */
        fun work(work: UpdateStateMachine.Work?) {
            complete { result -> result.success(work?.toMap()) }
        }

        /**
         * Used by both the deadline and dispose; a request that was already answered ignores it.
         */
        fun expire() {
            complete { result -> result.error("timedOut", null, null) }
        }

        // Answers at most once: later completions are ignored.
        private fun complete(reply: (MethodChannel.Result) -> Unit) {
            val result = result ?: return
            // Cleared before any callback runs, so a completion triggered from inside
            // cancelDeadline, cancelOperation or finished finds result null and returns.
            this.result = null
            cancelDeadline()
            cancelDeadline = {}
            cancelOperation()
            cancelOperation = {}
            finished?.invoke(this)
            finished = null
            // Replies last, after the request has left pending and its deadline and operation are
            // cancelled.
            reply(result)
        }
    }
}
