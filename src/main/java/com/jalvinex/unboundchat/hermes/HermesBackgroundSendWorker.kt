/*
 * Runs the outbox drain as WorkManager work: once the user is unlocked, it posts engine
 * initialization to the main looper, then blocks its own thread on a one-shot latch. The latch and
 * a boolean reference are the only state the two threads share. The drain callback writes the
 * boolean and then releases the latch. A locked device, a timeout, a failed drain, an engine
 * exception or an interrupt all return retry, so only a drain that reports true completes the
 * work.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.preview.WakeCounter
import com.jalvinex.unboundchat.StreamingEngine
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

// Drains the outbox in the background. The engine is started on the main
// thread while this worker waits up to three minutes for the drain result.
class HermesBackgroundSendWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // While credential storage is still locked, the work is deferred with retry instead of
        // starting the engine.
        if (!applicationContext.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
            WakeCounter.countPreview(applicationContext, "outbox_device_locked")
            return Result.retry()
        }
        WakeCounter.countPreview(applicationContext, "outbox_worker_started")
        val latch = CountDownLatch(1)
        val success = Ref.BooleanRef()
        // Posting frees this worker thread to wait on the latch while initialization and the drain
        // run on the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                StreamingEngine.initialize(
                    applicationContext as Application,
                ) { holder ->
                    holder.runDrain { ok ->
                        success.element = ok
                        // The result is stored before countDown, so an await that returns true
                        // always sees the drain's value.
                        latch.countDown()
                    }
                }
            } catch (_: RuntimeException) {
                WakeCounter.countPreview(applicationContext, "outbox_engine_failed")
                // Without this release, an initialization exception would keep the worker blocked
                // until the timeout.
                latch.countDown()
            }
        }
        return try {
            if (!latch.await(3, TimeUnit.MINUTES)) {
                WakeCounter.countPreview(applicationContext, "outbox_worker_timed_out")
                Result.retry()
            } else if (success.element) {
                WakeCounter.countPreview(applicationContext, "outbox_worker_ok")
                Result.success()
            } else {
                WakeCounter.countPreview(applicationContext, "outbox_worker_retry")
                Result.retry()
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that await cleared, so WorkManager can still see the
            // cancellation.
            Thread.currentThread().interrupt()
            WakeCounter.countPreview(applicationContext, "outbox_worker_interrupted")
            Result.retry()
        }
    }
}
