/*
 * Runs a one-shot headless Flutter engine on the main thread for a single preview fetch and blocks
 * the caller until Dart reports back. Dart pulls the job parameters with the "job" call and pushes
 * its result with "complete". parseResult validates that result before lastOutcome, preview and
 * recovered are set. A latch joins the caller and main threads, and release always runs afterward
 * and marks the instance released, so later fetches on it return null without starting an engine.
 * Called on the main thread, the wait would block the looper that must run the engine, and it
 * would end in the timeout.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Log
import app.preview.HermesPreview
import app.preview.PreviewJob
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs Hermes preview fetches against a dedicated headless Flutter engine. */
internal class HermesPreviewEngine(private val context: Context) {
    /**
     * The engine is created and destroyed only on this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var engine: FlutterEngine? = null
    /**
     * Volatile because release sets it on the caller's thread while the posted block reads it on
     * the main thread.
     */
    @Volatile private var released = false

    /** Last preview completion outcome observed for the active job. */
    @Volatile var lastOutcome: String = "network_error"
        private set
    /** Recovery events verified by a resync preview, empty for ordinary wake fetches. */
    var recovered: List<HermesRecoveredPreview> = emptyList()
        private set

    /**
     * Starts the Dart preview entrypoint and waits up to twenty-five seconds for its completion.
     *
     * @return the parsed preview, or `null` when the device is locked or fetching completes without one.
     */
    fun fetchPreview(
        job: PreviewJob,
        accountId: String?,
        recoveryResync: Boolean = false,
    ): HermesPreview? {
        // Returns null immediately while locked, leaving lastOutcome unchanged.
        if (!DirectBootWake.isUserUnlocked(context)) return null
        val latch = CountDownLatch(1)
        // Written on the main thread and read after await. countDown before await returns, so the
        // written value is visible to the caller.
        var preview: HermesPreview? = null
        handler.post {
            if (released) {
                latch.countDown()
                return@post
            }
            try {
                val loader = FlutterInjector.instance().flutterLoader()
                loader.startInitialization(context)
                loader.ensureInitializationComplete(context, null)
                val flutterEngine = FlutterEngine(context)
                engine = flutterEngine
                MethodChannel(
                    flutterEngine.dartExecutor.binaryMessenger,
                    CHANNEL,
                ).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                    when (call.method) {
                        "job" ->
                            result.success(
                                mutableMapOf<String, Any?>(
                                    "account" to accountId,
                                    "gatewayId" to job.signal.gatewayId,
                                    "channelId" to job.signal.channelId,
                                    "eventId" to job.signal.eventId,
                                    "cursor" to job.signal.cursor,
                                ).also { map ->
                                    if (recoveryResync) map["recover"] = true
                                    // Adds device and epoch only when the signal parses as an E2E
                                    // wake.
                                    HermesE2eWake.parseSignal(job.signal)?.let {
                                        map["device"] = it.device
                                        map["epoch"] = it.epoch
                                    }
                                },
                            )
                        "complete" -> {
                            val parsed =
                                parseResult(
                                    call.arguments,
                                    recoveryResync,
                                    job.signal.gatewayId,
                                )
                            lastOutcome = parsed.outcome
                            // Takes the second element of the parsed pair, or null when it is not
                            // a HermesPreview.
                            preview = parsed.preview?.second as? HermesPreview
                            // Keeps the previous list when the parser returned none.
                            parsed.recovered?.let { recovered = it }
                            result.success(null)
                            latch.countDown()
                        }
                        else -> result.notImplemented()
                    }
                }
                flutterEngine.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint(
                        loader.findAppBundlePath(),
                        "hermesE2ePreviewMain",
                    ),
                )
            } catch (e: RuntimeException) {
                Log.w("HermesPreview", "preview.engine.failed")
                // Releases the caller at once instead of leaving it to wait the full twenty-five
                // seconds.
                latch.countDown()
            }
        }
        try {
            // For example, if Dart never calls complete, after 25 s lastOutcome becomes timeout
            // and preview stays null.
            if (!latch.await(25, TimeUnit.SECONDS)) {
                lastOutcome = "timeout"
                Log.w("HermesPreview", "preview.engine.timedOut")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt status so the caller can still see it.
            Thread.currentThread().interrupt()
            Log.w("HermesPreview", "preview.engine.cancelled")
        } finally {
            release()
        }
        return preview
    }

    /**
     * The flag is set first, so a start block that is still queued exits without building an
     * engine. The destroy is posted so that it runs on the thread that created the engine.
     */
    fun release() {
        released = true
        handler.post {
            engine?.destroy()
            engine = null
        }
    }
    companion object {
        /** Method channel used by the headless preview entrypoint. */
        const val CHANNEL = "com.example.unboundchat/hermes_e2e_preview"
    }
}
