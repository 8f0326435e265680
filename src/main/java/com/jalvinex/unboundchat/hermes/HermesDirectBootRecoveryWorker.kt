/*
 * For each route in the recovery authority, the worker builds a synthetic e2e WAKE signal and runs
 * a fresh preview engine on it. It then hands the recovered events to RecoveryDispatcher, together
 * with callbacks that show, cancel or build notifications. A route whose outcome is not "shown" or
 * "http_204" sets a shared retry flag, but the remaining routes are still processed. Success needs
 * every route to pass and cancelGuarded to return true. The engine in use is tracked in
 * activeEngine, so both the finally block and onStopped can release it.
 */
package com.jalvinex.unboundchat.hermes

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.preview.DiagnosticsRecorder
import app.preview.HeadlessSessionManager
import app.preview.HermesSignal
import app.preview.NotificationPoster
import app.preview.PreviewJob
import app.preview.PreviewNotifier
import app.preview.RecoveryDispatcher
import app.preview.SignalKind
import app.preview.WakeCounter

/**
 * Recovers wakes missed while the device was locked: for every route of the
 * stored recovery authority it fetches a preview and dispatches the
 * recovered events, retrying later if any route could not be handled.
 */
class HermesDirectBootRecoveryWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {

    /**
     * Written by doWork and read by onStopped, so a stop request can release the engine that is
     * running right now.
     */
    private var activeEngine: HermesPreviewEngine? = null

    override fun doWork(): Result {
        if (!DirectBootWake.isUserUnlocked(applicationContext)) {
            return Result.retry()
        }
        WakeCounter.countNative(applicationContext, "direct_boot_recovery_started")
        var retry = false
        try {
            val store = DiagnosticsRecorder.sessionFor(applicationContext)
            val authority = store.proveRecoveryAuthority()
            // With no authority there are no routes, so the worker goes straight to cancelGuarded
            // and may succeed without fetching anything.
            val routes = authority?.routes ?: emptySet()
            for (route in routes) {
                // Checked between routes, so a stopped worker leaves before it starts another
                // fetch.
                if (isStopped) return Result.retry()
                // Cannot fail here, because routes is non-empty only when authority is non-null.
                val authorizedAuthority = requireNotNull(authority)
                val wake = HermesSignal(
                    kind = SignalKind.WAKE,
                    eventType = "unbound_relay_event",
                    gatewayId = route,
                    channelId = "e2e",
                    eventId = "unlock",
                    0L,
                    e2e = true,
                )
                // A new engine for each route; activeEngine is updated so release targets the one in
                // use.
                val engine = HermesPreviewEngine(applicationContext).also { activeEngine = it }
                engine.fetchPreview(
                    PreviewJob(
                        wake,
                        authorizedAuthority.generation,
                        System.currentTimeMillis(),
                    ),
                    authorizedAuthority.account,
                    true,
                )
                // A failed route records a reason code and sets retry. The loop continues, so
                // later routes are still recovered in this run.
                if (engine.lastOutcome !in setOf("shown", "http_204")) {
                    WakeCounter.countNative(
                        applicationContext,
                        DirectBootRecovery.RecoveryReasons.reasonFor(engine.lastOutcome),
                    )
                    retry = true
                    continue
                }
                // Stop and foreground checks are passed as lambdas, so the dispatcher evaluates
                // them at the moment it dispatches each event.
                RecoveryDispatcher.dispatchRecovered(
                    store,
                    authorizedAuthority,
                    engine.recovered,
                    { isStopped },
                    HeadlessSessionManager::isForeground,
                    ::cancelWake,
                    ::dispatchEvent,
                    ::createNotifier,
                )
            }
            // Any failed route retries the whole run, so routes that already succeeded are
            // processed again next time.
            if (retry) return Result.retry()
            if (!DirectBootWake.cancelGuarded(applicationContext)) return Result.retry()
            WakeCounter.countNative(applicationContext, "direct_boot_recovery_ok")
            return Result.success()
        } catch (_: Exception) {
            WakeCounter.countNative(applicationContext, "direct_boot_recovery_failed")
            return Result.retry()
        } finally {
            // Runs on every exit, including the early returns inside the loop.
            activeEngine?.release()
            activeEngine = null
        }
    }

    override fun onStopped() {
        activeEngine?.release()
    }

    /**
     * Shows the candidate event, passing the hint signal to the poster as well.
     */
    private fun dispatchEvent(candidate: HermesSignal, hint: HermesSignal) {
        NotificationPoster(applicationContext).show(candidate, hint)
    }

    private fun cancelWake(event: HermesSignal) {
        createNotifier().cancelPreview(event)
    }

    private fun createNotifier(): PreviewNotifier {
        return PreviewNotifier(applicationContext)
    }
}
