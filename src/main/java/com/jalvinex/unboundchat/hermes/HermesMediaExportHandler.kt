/*
 * Serves a Flutter method channel through which Dart binds an owner, exports media and cancels or
 * quiesces exports. Saving launches a create-document picker and copies into the returned URI;
 * sharing and viewing launch a chooser over a content URI built from the ticket. Calls are
 * validated on the main thread, store work runs on HermesRuntime's executor, and every reply is
 * posted back to the main handler. BusyTracker records the host Activity, the in-flight
 * PendingRequest and its picker request code. start() must run first, because worker dispatch
 * waits on the latch it releases.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import runtime.HermesRuntime
import app.preview.RetryGate
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class HermesMediaExportHandler(
    context: Context,
    messenger: BinaryMessenger,
    private val onWorkChanged: (Boolean) -> Unit,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, "com.example.unboundchat/hermes_media_export")
    private val appContext = context.applicationContext
    private val store = HermesRuntime.createStore(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Random for each handler instance and required in every session-keyed call, so keys issued by
     * an earlier instance fail createOwnerKey.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Counted down once start()'s worker task ends, whether it succeeds or fails. dispatchOnWorker
     * and dispose's final flush wait on it so they never run before the initial session attempt.
     */
    private val readyLatch = CountDownLatch(1)

    /**
     * Pairs a store ticket with the Dart reply. launched is set only after a share/view chooser
     * actually starts, and replied ensures the reply is sent at most once.
     */
    internal class PendingRequest(
        val ticket: MediaExportStore.Ticket,
        val reply: MethodChannel.Result,
    ) {
        var launched = false
        var replied = false
    }
    /**
     * Wraps store.beginSession for this session id; readyOrFail() is treated as "session is ready"
     * by start, dispatchOnWorker and quiesceReply.
     */
    private val retryGate = RetryGate({ store.beginSession(sessionId) }, ElapsedRealtimeWorkClock)
    /**
     * Busy/idle changes reach onWorkChanged only through notifyWorkChanged, which goes silent once
     * stopped.
     */
    private val busy = BusyTracker(ElapsedRealtimeTicketClock, onBusyChanged = ::notifyWorkChanged)
    @Volatile private var stopped = false
    /**
     * Keeps at most one store.poll() queued or running. A tick that finds one still in flight
     * skips polling but still checks for stale requests and reschedules.
     */
    private val pollScheduled = AtomicBoolean(false)
    private val pollTask = object : Runnable {
        override fun run() {
            if (pollScheduled.compareAndSet(false, true)) {
                HermesRuntime.executor().execute {
                    try {
                        store.poll()
                    } catch (_: Exception) {
                    } finally {
                        // Reset in finally so that a poll that throws does not block every later
                        // tick.
                        pollScheduled.set(false)
                    }
                }
            }
            // A request returned by staleActive() is cancelled in the store and answered
            // "cancelled".
            (busy.staleActive() as? PendingRequest)?.let { pending ->
                store.cancel(pending.ticket.request.session, requestId = pending.ticket.request.id)
                replyStatus(pending, "cancelled")
            }
            // dispose also removes the callback, so a tick already running cannot re-arm the loop
            // after the stop.
            if (!stopped) {
                mainHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * The claimed host is the Activity that launches pickers; exports are refused with
     * "unavailable" while busy.owner() is null.
     */
    fun attachHost(host: Activity) {
        busy.claimOwner(host)
    }

    fun detachHost(host: Activity) {
        busy.releaseOwner(host)
    }

    /**
     * stopped is set first. From then on late worker dispatches fail as "unavailable", success
     * statuses are downgraded to "unconfirmed", and work-change notifications stop.
     */
    fun dispose() {
        stopped = true
        store.close(sessionId)
        // Snapshot is taken before drain because replyStatus releases each op from busy; ops
        // already answered are skipped by their replied flag.
        busy.snapshotOps().forEach { replyStatus(it as PendingRequest, "unavailable") }
        busy.drain()
        channel.setMethodCallHandler(null)
        mainHandler.removeCallbacks(pollTask)
        // Waits for start()'s worker task, so this flush always follows any session it opened.
        HermesRuntime.executor().execute {
            readyLatch.await()
            try {
                store.flush()
            } catch (_: Exception) {
            }
        }
    }

    fun start() {
        channel.setMethodCallHandler(this)
        HermesRuntime.executor().execute {
            try {
                // readyOrFail runs only if not yet stopped, and close/flush run only if the
                // session came up and dispose raced in during the attempt, undoing that fresh
                // session. Errors are swallowed, and the latch is always released.
                if (!stopped && retryGate.readyOrFail() && stopped) {
                    store.close(sessionId)
                    store.flush()
                }
            } catch (_: Exception) {
            } finally {
                readyLatch.countDown()
            }
        }
        mainHandler.post(pollTask)
    }

    /**
     * Each method requires its exact key set. A failed require, a wrong type, a non-positive
     * number or a foreign session id all end in "invalid" here. Failures inside dispatched worker
     * blocks are answered by dispatchOnWorker instead.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (stopped) {
            result.error("unavailable", null, null)
            return
        }
        try {
            val arguments = call.arguments as? Map<String, Any?> ?: throw IllegalArgumentException()
            when (call.method) {
                "bindOwner" -> {
                    // bindOwner carries no session key; its reply hands Dart the sessionId that
                    // every later call must echo.
                    require(arguments.keys == setOf("epoch", "namespace"))
                    val key =
                        MediaExportStore.SessionKey(
                            sessionId,
                            arguments.requireLong("epoch"),
                            arguments.requireString("namespace"),
                        )
                    // Not allowed without ready, so binding answers "unavailable" unless retryGate
                    // reports the session ready.
                    dispatchOnWorker(result, allowWithoutReady = false) { bindOwnerReply(key) }
                }
                "export" -> handleExport(arguments, result)
                "closeOwner", "cancelRoute", "cancel" -> {
                    // Example: "cancel" must carry exactly session, epoch, namespace and id;
                    // "cancelRoute" carries route instead of id; "closeOwner" carries only the
                    // three base keys.
                    val keys = buildSet {
                        addAll(setOf("session", "epoch", "namespace"))
                        if (call.method == "cancelRoute") {
                            add("route")
                        } else if (call.method == "cancel") {
                            add("id")
                        }
                    }
                    require(arguments.keys == keys)
                    val key = createOwnerKey(arguments)
                    val route = if (call.method == "cancelRoute") {
                        arguments.requireString("route")
                    } else {
                        null
                    }
                    val requestId = if (call.method == "cancel") {
                        arguments.requireString("id")
                    } else {
                        null
                    }
                    // A null route or id means "any", both here and in the in-memory filter below,
                    // so closeOwner matches every request under that key.
                    store.cancelMatching(key, route, requestId)
                    // Matching in-flight exports are answered "cancelled" right away on the main
                    // thread, before the worker flush; cancelIfPossible skips ops BusyTracker no
                    // longer tracks.
                    busy.snapshotOps().filterIsInstance<PendingRequest>().filter {
                        val request = it.ticket.request
                        request.session == key &&
                            (route == null || route == request.route) &&
                            (requestId == null || requestId == request.id)
                    }.forEach(::cancelIfPossible)
                    // Allowed without ready so cancellation still gets an answer when the session
                    // never came up.
                    dispatchOnWorker(result, allowWithoutReady = true) { cancelReply(key) }
                }
                "quiescePartition" -> {
                    require(arguments.keys == setOf("namespace"))
                    val namespace = arguments.requireString("namespace")
                    store.quiesce(namespace)
                    // Matches on namespace alone, so pending requests of every epoch and owner in
                    // that namespace are cancelled.
                    busy.snapshotOps().filterIsInstance<PendingRequest>().filter { it.ticket.request.session.namespace == namespace }
                        .forEach(::cancelIfPossible)
                    dispatchOnWorker(result, allowWithoutReady = true) { quiesceReply(namespace) }
                }
                else -> result.notImplemented()
            }
        } catch (_: Exception) {
            result.error("invalid", null, null)
        }
    }

    /**
     * The owner check comes before key validation, so a missing host reports "unavailable" even
     * for malformed arguments. The idle check comes after validation, so at most one export is
     * begun at a time.
     */
    private fun handleExport(arguments: Map<String, Any?>, result: MethodChannel.Result) {
        val expected =
            setOf(
                "session", "epoch", "namespace", "id", "route", "asset", "generation",
                "source", "size", "hash", "name", "mime", "mode",
            )
        if (busy.owner() == null) {
            result.error("unavailable", null, null)
            return
        }
        require(arguments.keys == expected)
        if (!busy.isIdle) {
            result.error("busy", null, null)
            return
        }
        val request =
            MediaExportStore.Request(
                id = arguments.requireString("id"),
                session = createOwnerKey(arguments),
                route = arguments.requireString("route"),
                asset = arguments.requireString("asset"),
                generation = arguments.requireLong("generation"),
                source = arguments.requireString("source"),
                size = arguments.requireLong("size"),
                hash = arguments.requireString("hash"),
                name = arguments.requireString("name"),
                mime = arguments.requireString("mime"),
                mode = arguments.parseMode(),
            )
        // Copy requests are served through a content URI and chooser (launchIntent) and are
        // refused below API 26, matching the canShare/canView flags in bindOwnerReply.
        if (request.requiresCopy() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.error("unavailable", null, null)
            return
        }
        // The ticket is created and the op registered before any launch, so cancels, stale polling
        // and dispose can find and answer it.
        val ticket = store.create(request)
        val pending = PendingRequest(ticket, result)
        busy.begin(pending)
        if (request.requiresCopy()) {
            // Registration runs off the main thread; stageAndLaunch then posts back for the
            // launch.
            HermesRuntime.executor().execute { stageAndLaunch(ticket, request, pending) }
            return
        }
        // Save path: the picker's chosen URI comes back through handleActivityResult, and
        // finishPicker then copies into it.
        try {
            store.activate(ticket)
            val intent =
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(request.mime)
                    .putExtra(Intent.EXTRA_TITLE, request.name)
            // startSlot hands the callback the owner and a request code; false means nothing was
            // launched, and the request is answered "unavailable".
            if (!busy.startSlot(pending) { launcher, requestCode ->
                    startCreateDocument(intent, launcher as Activity, requestCode)
                }
            ) {
                failOrUnavailable(pending)
            }
        } catch (_: Exception) {
            failOrUnavailable(pending)
        }
    }

    private fun stageAndLaunch(
        ticket: MediaExportStore.Ticket,
        request: MediaExportStore.Request,
        pending: PendingRequest,
    ) {
        // Runs on the executor; both success and failure hop back to the main thread before
        // touching busy or replying.
        try {
            store.register(ticket)
            mainHandler.post { launchIntent(ticket, request, pending) }
        } catch (_: Exception) {
            mainHandler.post { failOrUnavailable(pending) }
        }
    }

    private fun launchIntent(
        ticket: MediaExportStore.Ticket,
        request: MediaExportStore.Request,
        pending: PendingRequest,
    ) {
        try {
            store.activate(ticket)
            // A dispose between staging and launch lands in the outer catch and is answered
            // "unavailable".
            if (stopped) {
                throw IllegalStateException()
            }
            val launcher = busy.owner() as? Activity ?: throw IllegalStateException()
            val uri = Uri.parse(
                "content://" + appContext.packageName + ".hermes.media.export/" + ticket.ticketId,
            )
            val intent =
                if (request.mode == MediaExportStore.Mode.SHARE) {
                    Intent(Intent.ACTION_SEND)
                        .setType(request.mime)
                        .putExtra(Intent.EXTRA_STREAM, uri)
                } else {
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, request.mime)
                }.apply {
                    // Grant flags cover an intent's data and ClipData URIs. Placing the URI in
                    // ClipData extends the read grant to the SEND target, which otherwise carries
                    // it only in EXTRA_STREAM.
                    clipData = ClipData.newRawUri(request.name, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            // A VIEW intent with no matching app is answered "no_handler" before launch; SEND
            // relies on the ActivityNotFoundException catch below.
            if (request.mode == MediaExportStore.Mode.VIEW &&
                intent.resolveActivity(launcher.packageManager) == null
            ) {
                cancelRequest(pending, "no_handler")
                return
            }
            try {
                val chooser =
                    Intent.createChooser(intent, null)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (!busy.startSlot(pending) { activity, requestCode ->
                        startChooser(chooser, activity as Activity, requestCode)
                    }
                ) {
                    failOrUnavailable(pending)
                    return
                }
            } catch (_: ActivityNotFoundException) {
                cancelRequest(pending, "no_handler")
                return
            }
            // Set only after a successful start; finishPicker reports "shared"/"viewed" only when
            // this is true, and "cancelled" otherwise.
            pending.launched = true
        } catch (_: Exception) {
            failOrUnavailable(pending)
        }
    }

    private fun startChooser(intent: Intent, launcher: Activity, requestCode: Int) {
        launcher.startActivityForResult(intent, requestCode)
    }

    private fun startCreateDocument(intent: Intent, launcher: Activity, requestCode: Int) {
        launcher.startActivityForResult(intent, requestCode)
    }

    private fun failOrUnavailable(pending: PendingRequest, reason: String = "unavailable") {
        cancelRequest(pending, reason)
    }

    /**
     * Cancels in the store synchronously, then flushes on the worker and posts the reply, so the
     * reply always follows the flush attempt, even a failed one.
     */
    private fun cancelRequest(pending: PendingRequest, reason: String) {
        val request = pending.ticket.request
        store.cancel(request.session, requestId = request.id)
        HermesRuntime.executor().execute {
            try {
                store.flush()
            } catch (_: Exception) {
            }
            mainHandler.post { replyStatus(pending, reason) }
        }
    }

    /**
     * The block runs after readyLatch. A StoreException's status becomes the error code; any other
     * failure, including being stopped, becomes "unavailable". Results are posted to the main
     * thread, where Flutter requires MethodChannel.Result to be used.
     */
    private fun dispatchOnWorker(
        result: MethodChannel.Result,
        allowWithoutReady: Boolean,
        block: () -> Map<String, Any?>,
    ) {
        HermesRuntime.executor().execute {
            try {
                readyLatch.await()
                if (stopped || (!allowWithoutReady && !retryGate.readyOrFail())) {
                    throw IllegalStateException()
                }
                val reply = block()
                mainHandler.post { result.success(reply) }
            } catch (error: Exception) {
                val status =
                    (error as? MediaExportStore.StoreException)?.status ?: "unavailable"
                mainHandler.post { result.error(status, null, null) }
            }
        }
    }

    /**
     * Answers only ops BusyTracker still has pending, leaving finished or released ones alone.
     */
    private fun cancelIfPossible(pending: PendingRequest) {
        if (busy.hasPending(pending)) {
            replyStatus(pending, "cancelled")
        }
    }

    // Only requests carrying this handler's session id are accepted.
    private fun createOwnerKey(arguments: Map<String, Any?>): MediaExportStore.SessionKey {
        require(arguments.requireString("session") == sessionId)
        return MediaExportStore.SessionKey(
            sessionId,
            arguments.requireLong("epoch"),
            arguments.requireString("namespace"),
        )
    }

    private fun bindOwnerReply(key: MediaExportStore.SessionKey): Map<String, Any?> {
        store.touch(key)
        // Same API 26 threshold as handleExport's refusal of copy requests.
        val sharing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        return mapOf(
            "session" to sessionId,
            "epoch" to key.epoch,
            "namespace" to key.namespace,
            "canSave" to true,
            "canShare" to sharing,
            "canView" to sharing,
        )
    }

    private fun quiesceReply(namespace: String): Map<String, Any?> {
        store.flush()
        // Retries bringing the session up, but its result does not affect the reply.
        retryGate.readyOrFail()
        return mapOf("namespace" to namespace, "settled" to true)
    }

    private fun cancelReply(key: MediaExportStore.SessionKey): Map<String, Any?> {
        store.flush()
        return mapOf(
            "session" to sessionId,
            "epoch" to key.epoch,
            "namespace" to key.namespace,
            "settled" to true,
        )
    }

    /**
     * Returns true when the request code belonged to this handler. Live ops are finished; an
     * Orphaned code is consumed without a reply; false lets the host pass the result on.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        when (val released = busy.releaseSlot(requestCode)) {
            is BusyTracker.ReleaseResult.Live ->
                finishPicker(released.op as PendingRequest, resultCode, data)
            BusyTracker.ReleaseResult.Orphaned -> true
            BusyTracker.ReleaseResult.NotFound -> false
        }

    private fun finishPicker(pending: PendingRequest, resultCode: Int, data: Intent?): Boolean {
        val request = pending.ticket.request
        // For share/view the chooser's result code is ignored; only whether the chooser launched
        // decides the status.
        if (request.requiresCopy()) {
            val completed = if (request.mode == MediaExportStore.Mode.SHARE) "shared" else "viewed"
            replyStatus(pending, if (pending.launched) completed else "cancelled")
            return true
        }
        val target = data?.data
        if (resultCode != Activity.RESULT_OK || target == null) {
            replyStatus(pending, "cancelled")
            return true
        }
        try {
            // Activated again before the copy; a failure here is reported as "cancelled".
            store.activate(pending.ticket)
        } catch (_: Exception) {
            replyStatus(pending, "cancelled")
            return true
        }
        // Only content URIs with an authority are opened for writing; anything else cannot be
        // confirmed.
        if (target.scheme != "content" || target.authority.isNullOrEmpty()) {
            replyStatus(pending, "unconfirmed")
            return true
        }
        HermesRuntime.executor().execute { copyMediaFromUri(pending, target) }
        return true
    }

    private fun copyMediaFromUri(pending: PendingRequest, uri: Uri) {
        // Whatever status copyFrom returns still passes through replyStatus, which can downgrade
        // it.
        val status = store.copyFrom(pending.ticket, createMediaStreams(uri))
        mainHandler.post { replyStatus(pending, status) }
    }

    private fun createMediaStreams(uri: Uri): MediaExportStore.StreamOpener =
        object : MediaExportStore.StreamOpener {
            override fun openInput(): InputStream? =
                appContext.contentResolver.openInputStream(uri)

            override fun openOutput(): OutputStream? =
                appContext.contentResolver.openFileDescriptor(uri, "rwt")
                    ?.let(::FsyncOutputStream)
        }

    private fun notifyWorkChanged(busy: Boolean) {
        if (!stopped) {
            onWorkChanged(busy)
        }
    }

    /**
     * The first call wins. Releasing the op may return a picker request code, and that picker is
     * then closed. Example: "saved" on an uncommitted ticket, or any success after dispose,
     * becomes "unconfirmed"; "cancelled" passes through unchanged.
     */
    private fun replyStatus(pending: PendingRequest, status: String) {
        if (pending.replied) return
        pending.replied = true
        busy.release(pending)?.let(::closePicker)
        val ticket = pending.ticket
        val request = ticket.request
        val finalStatus =
            if ((stopped || !ticket.isCommitted()) &&
                (status == "saved" || status == "shared" || status == "viewed")
            ) {
                "unconfirmed"
            } else {
                status
            }
        pending.reply.success(
            mapOf(
                "session" to sessionId,
                "epoch" to request.session.epoch,
                "namespace" to request.session.namespace,
                "id" to request.id,
                "route" to request.route,
                "asset" to request.asset,
                "generation" to request.generation,
                "status" to finalStatus,
                "settled" to true,
            ),
        )
    }

    private fun closePicker(requestCode: Int) {
        // A failure to close the picker is only logged, so the reply still goes out.
        try {
            (busy.owner() as? Activity)?.finishActivity(requestCode)
        } catch (_: Exception) {
            Log.w("HermesMediaExport", "picker_close_unavailable")
        }
    }

    companion object {
        /**
         * Any value other than these three strings throws, which onMethodCall answers as
         * "invalid".
         */
        fun Map<String, Any?>.parseMode(): MediaExportStore.Mode =
            when (requireString("mode")) {
                "share" -> MediaExportStore.Mode.SHARE
                "view" -> MediaExportStore.Mode.VIEW
                "save" -> MediaExportStore.Mode.SAVE
                else -> throw IllegalArgumentException()
            }

        // Accepts Int or Long values and requires them to be positive.
        fun Map<String, Any?>.requireLong(key: String): Long {
            // Flutter's standard codec sends Dart ints as Int when they fit in 32 bits and as Long
            // otherwise, so both are accepted. For example, 0 or -1 fails the positive check.
            val value =
                when (val raw = this[key]) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    else -> throw IllegalArgumentException()
                }
            require(value > 0L)
            return value
        }

        /**
         * A missing, null or non-string value throws IllegalArgumentException.
         */
        fun Map<String, Any?>.requireString(key: String): String =
            this[key] as? String ?: throw IllegalArgumentException()
    }
}
