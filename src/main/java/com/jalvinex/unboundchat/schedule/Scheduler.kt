/*
 * Connects the Dart schedule channel to WorkManager: a 15-minute periodic heartbeat plus a
 * one-shot request per due time, both running AgentScheduleWorker. Scheduler attaches a
 * CronMethodHandler to a given engine's channel until detach. createHandler is also used by the
 * worker's engine with its own wake context. Each handler shares a one-element delay cell among
 * its register, unregister and wake-state callbacks, and all handlers get a dispatcher backed by
 * one shared single-thread executor.
 */
package com.jalvinex.unboundchat.schedule

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.cron.CronMethodHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class Scheduler(
    private val context: Context,
    engine: FlutterEngine,
) {
    private val channel =
        MethodChannel(engine.dartExecutor.binaryMessenger, "com.example.unboundchat/agent_schedule")

    /**
     * Built with the default wake context, so the wake state carries only device and delay fields.
     */
    private val cron = createHandler(context)

    init {
        channel.setMethodCallHandler { call, result -> cron.dispatchCall(call, result) }
    }

    fun detach() {
        channel.setMethodCallHandler(null)
    }

    companion object {
        /**
         * Shared by every handler, so dispatched work from all of them runs one at a time in
         * submission order.
         */
        private val executor = Executors.newSingleThreadExecutor()

        fun createHandler(
            context: Context,
            wakeContext: () -> Map<String, Any?> = { emptyMap() },
        ): CronMethodHandler {
            // Mutable cell captured by the lambdas below: the last initial delay computed by
            // scheduleDue, reported as initialDelayMs and reset to 0 by cancelAll.
            val delay = longArrayOf(0L)
            return CronMethodHandler(
                registerAction = { dueAtMs -> scheduleDue(context, delay, dueAtMs) },
                unregisterAction = { cancelAll(context, delay) },
                timeZoneProvider = { TimeZone.getDefault().id },
                wakeStateProvider = { wakeState(context, wakeContext, delay) },
                dispatcher = ::dispatchOnExecutor,
            )
        }

        private fun scheduleDue(context: Context, delay: LongArray, dueAtMs: Long?) {
            val workManager = WorkManager.getInstance(context)
            // KEEP leaves an existing heartbeat and its timing untouched on re-registration;
            // .result.get() blocks until the enqueue is applied.
            val heartbeat = PeriodicWorkRequestBuilder<AgentScheduleWorker>(15, TimeUnit.MINUTES)
                .build()
            workManager.enqueueUniquePeriodicWork(
                "unboundchat_agent_schedule_v2",
                ExistingPeriodicWorkPolicy.KEEP,
                heartbeat,
            ).result.get()

            // The due time is part of the unique name, so each distinct time is separate work and
            // repeating a time is a no-op under KEEP. For example, due 5000 at now 3000 gives a
            // delay of 2000, and a past time gives 0. A null time gives delay 0, enqueues no
            // one-shot, and prune then cancels all pending due work.
            val due = dueAtMs?.let { "unboundchat_agent_schedule_due_$it" }
            delay[0] = dueAtMs?.let { maxOf(0L, it - System.currentTimeMillis()) } ?: 0L
            if (due != null) {
                val request = OneTimeWorkRequestBuilder<AgentScheduleWorker>()
                    .setInitialDelay(delay[0], TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("dueAtMs" to dueAtMs))
                    .addTag("unboundchat_agent_schedule_due")
                    .addTag(due)
                    .build()
                workManager.enqueueUniqueWork(
                    due,
                    ExistingWorkPolicy.KEEP,
                    request,
                ).result.get()
            }
            pruneDueWork(workManager, due)
        }

        private fun cancelAll(context: Context, delay: LongArray) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("unboundchat_agent_schedule_v2").result.get()
            // Only pending due requests are cancelled; one already running is left to finish.
            pruneDueWork(workManager, null)
            delay[0] = 0L
        }

        private fun wakeState(
            context: Context,
            wakeContext: () -> Map<String, Any?>,
            delay: LongArray,
        ): Map<String, Any?> {
            val power = context.getSystemService(PowerManager::class.java)
            val activityManager = context.getSystemService(ActivityManager::class.java)
            return buildMap {
                putAll(wakeContext())
                put("initialDelayMs", delay[0])
                // A missing system service reads as false instead of failing.
                put("deviceIdle", power?.isDeviceIdleMode == true)
                put("powerSave", power?.isPowerSaveMode == true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    put("backgroundRestricted", activityManager?.isBackgroundRestricted == true)
                }
            }
        }

        // Cancels pending due-work requests, except the one tagged with keep.
        private fun pruneDueWork(
            workManager: WorkManager,
            keep: String?,
        ) {
            // Only ENQUEUED or BLOCKED entries are cancelled, so a due run already executing is
            // untouched; each cancel is awaited before the next.
            workManager.getWorkInfosByTag("unboundchat_agent_schedule_due")
                .get()
                .filter {
                    (keep == null || !it.tags.contains(keep)) &&
                        (it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED)
                }
                .forEach { workManager.cancelWorkById(it.id).result.get() }
        }

        private fun dispatchOnExecutor(action: () -> Unit) {
            executor.execute(action)
        }
    }
}
