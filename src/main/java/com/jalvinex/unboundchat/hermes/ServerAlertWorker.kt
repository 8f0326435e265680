/*
 * Runs server-alert handling in Dart from a WorkManager job, but only when the user is unlocked.
 * It posts the start of a headless FlutterEngine to the main thread and blocks the worker thread
 * on a latch for up to 20 seconds. Dart fetches the work input through the "job" method and
 * reports back through "complete". Outcome and reason strings outside the allowed sets become
 * "failed" and "local_policy", and the pair is stored with ServerAlertOutcomes. Every path returns
 * success, so the result is kept only as a recorded outcome and never as a retry. onStopped sets
 * the stop flag and destroys the engine on the main thread.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.preview.ServerAlertOutcomes

class ServerAlertWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only read and written in code posted to the main handler.
     */
    private var engine: FlutterEngine? = null

    /**
     * Volatile because onStopped writes it on one thread while startEngine reads it on the main
     * thread.
     */
    @Volatile
    private var stopped = false

    override fun doWork(): Result {
        val users = applicationContext.getSystemService(UserManager::class.java)!!
        // When the device is locked, the engine is never started and the outcome is recorded as
        // suppressed.
        if (!users.isUserUnlocked) {
            ServerAlertOutcomes.recordOutcome(
                applicationContext,
                outcome = "suppressed",
                reason = "device_locked",
            )
            return Result.success()
        }
        // One count, released by the "complete" handler, by the early exit in startEngine, or by
        // its exception path.
        val done = CountDownLatch(1)
        mainHandler.post { startEngine(done) }
        try {
            // False means no release came within 20 seconds, and the outcome is recorded as
            // timedOut.
            val complete = done.await(20, TimeUnit.SECONDS)
            if (!complete) {
                ServerAlertOutcomes.recordOutcome(
                    applicationContext,
                    outcome = "timedOut",
                    reason = "engine_timeout",
                )
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt()
            ServerAlertOutcomes.recordOutcome(
                applicationContext,
                outcome = "suppressed",
                reason = "worker_stopped",
            )
        } finally {
            // Runs on every path, so the engine is torn down even after success, timeout or
            // interruption, and a startEngine that has not run yet returns early.
            onStopped()
        }
        return Result.success()
    }

    private fun startEngine(done: CountDownLatch) {
        // Releasing the latch here keeps doWork from waiting the full timeout once the work is
        // stopped.
        if (stopped) {
            done.countDown()
            return
        }
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            loader.startInitialization(applicationContext)
            loader.ensureInitializationComplete(applicationContext, null)
            val flutterEngine = FlutterEngine(applicationContext)
            engine = flutterEngine
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.example.unboundchat/server_alert",
            ).setMethodCallHandler { call, result ->
                when (call.method) {
                    "job" -> result.success(inputData.keyValueMap)

                    "complete" -> {
                        // Arguments that are not a map become null, and both fields then fall back
                        // to their defaults.
                        val arguments = call.arguments as? Map<*, *>
                        val rawOutcome = arguments?.get("outcome")
                        // For example, "shown" is kept as it is, while "ok" or a missing value
                        // becomes "failed".
                        val outcome =
                            if (rawOutcome in setOf("shown", "suppressed", "failed", "timedOut")) {
                                rawOutcome as String
                            } else {
                                "failed"
                            }
                        val rawReason = arguments?.get("reason")
                        // A reason outside this set, including null, is recorded as
                        // "local_policy".
                        val reason =
                            if (
                                rawReason in
                                setOf(
                                    "none",
                                    "local_policy",
                                    "not_registered",
                                    "owner_changed",
                                    "duplicate",
                                    "timed_out",
                                    "display_unavailable",
                                    "invalid_payload",
                                    "engine_unavailable",
                                )
                            ) {
                                rawReason as String
                            } else {
                                "local_policy"
                            }
                        ServerAlertOutcomes.recordOutcome(
                            applicationContext,
                            outcome = outcome,
                            reason = reason,
                        )
                        // Dart gets its reply before the worker thread is released.
                        result.success(null)
                        done.countDown()
                    }

                    else -> result.notImplemented()
                }
            }
            // The entrypoint starts only after the handler is registered, so Dart's first "job"
            // call has a handler to reach.
            flutterEngine.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    loader.findAppBundlePath(),
                    "package:unboundchat/services/notifications/server_alert_background.dart",
                    "serverAlertBackgroundMain",
                ),
            )
        } catch (_: Exception) {
            // Any exception during loader setup, engine creation or entrypoint launch is recorded
            // as engine_unavailable, and the latch is released so doWork returns at once.
            ServerAlertOutcomes.recordOutcome(
                applicationContext,
                outcome = "failed",
                reason = "engine_unavailable",
            )
            done.countDown()
        }
    }

    override fun onStopped() {
        stopped = true
        // Destruction is posted to the main thread, where the engine was created.
        mainHandler.post { engine?.destroy(); engine = null }
    }
}
