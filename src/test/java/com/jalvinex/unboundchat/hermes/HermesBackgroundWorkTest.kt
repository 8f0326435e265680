/*
 * Checks the durable outbound send and server-alert delivery as real WorkManager work, with
 * MainActivity launched, paused and stopped so its engine stays cached under ENGINE while no host
 * is in the foreground. The configured executor does not run work: it puts each Runnable into
 * held, and run hands them to new threads while idling the main looper, since workers block
 * waiting on the main thread. Dart's answers are played with setDartHandler on the cached engine's
 * messenger. native_wake counts come from drainPreviewOutcomes, which launchThenLeave drains once
 * so each test's counts start empty.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalvinex.unboundchat.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Background send and server alerts, through WorkManager as the program enqueues the work. */
@RunWith(RobolectricTestRunner::class)
class HermesBackgroundWorkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var host: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger
    private val workManager get() = WorkManager.getInstance(app)
    /**
     * Names of the methods the Dart handler received.
     */
    private val drains = mutableListOf<String>()
    /** Work WorkManager hands to its executor waits here until run releases it to a thread. */
    private val held = LinkedBlockingQueue<Runnable>()

    @Before
    fun launchThenLeave() {
        // An engine left by an earlier test is destroyed so setup creates a new one.
        FlutterEngineCache.getInstance().get(ENGINE)?.destroy()
        // Workers wait for the main thread, so they run on a thread of their own.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor { held.add(it) }.build())
        host = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        messenger = FlutterEngineCache.getInstance().get(ENGINE)!!.dartExecutor.binaryMessenger
        // Drains outcomes recorded during launch.
        counts()
    }

    @After
    fun finish() {
        host.destroy()
        FlutterEngineCache.getInstance().get(ENGINE)?.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(reply: DartReply): DartReply {
        // Up to 1000 rounds of idling and 5 ms sleeps; it returns the reply even if still
        // unanswered, so callers check replied.
        repeat(1000) { if (!reply.replied) { idle(); Thread.sleep(5) } }
        return reply
    }

    /**
     * Keeps native_wake entries only, mapping each reason to its count.
     */
    private fun counts() = (await(messenger.dartCall(FCM, "drainPreviewOutcomes", null)).value as List<*>).map { it as Map<*, *> }
        .filter { it["outcome"] == "native_wake" }.associate { it["reason"] to it["count"] }

    /** Runs the enqueued work of [name] once, idling the main thread (and its clock by [clock]) meanwhile. */
    private fun run(name: String, clock: Duration = Duration.ZERO): WorkInfo {
        // single fails unless exactly one unfinished work of that name exists.
        val id = workManager.getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Each round starts any held work on a new thread before checking state.
        repeat(2000) {
            held.poll()?.let { Thread(it).start() }
            val info = workManager.getWorkInfoById(id).get()!!
            // A retry shows as ENQUEUED with a run attempt counted, so that returns too, not only
            // a finished state.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            // A non-zero clock advances looper time each round, which lets timeouts inside the
            // worker expire.
            if (clock.isZero) idle() else shadowOf(Looper.getMainLooper()).idleFor(clock)
            Thread.sleep(5)
        }
        error("work $name did not finish")
    }

    private fun send(answer: Boolean?, clock: Duration = Duration.ZERO): WorkInfo {
        // Earlier outbound work is cancelled and awaited so run finds only the new one.
        workManager.cancelUniqueWork(OUTBOUND).result.get()
        // A null answer removes the handler, so Dart never answers; otherwise the handler records
        // the method and answers with the given Boolean.
        messenger.setDartHandler(BACKGROUND, answer?.let { MethodChannel.MethodCallHandler { call, result -> drains += call.method; result.success(it) } })
        // schedule must reply without an error before the work is run.
        assertEquals(true, await(messenger.dartCall(BACKGROUND, "schedule", null)).let { it.replied && it.errorCode == null })
        return run(OUTBOUND, clock)
    }

    @Test
    fun scheduledSendDrainsThroughTheEngineAndSucceeds() {
        assertEquals(WorkInfo.State.SUCCEEDED, send(true).state)
        assertEquals(listOf("drain"), drains)
        assertEquals(mapOf("outbox_worker_started" to 1, "outbox_worker_ok" to 1), counts())
    }

    @Test
    fun sendRetriesWhenDartDeclinesNeverAnswersOrTheDeviceIsLocked() {
        // A decline, no answer within 121 s of looper time, and a locked device each end in a
        // retry after one attempt.
        assertEquals(1, send(false).runAttemptCount)
        assertEquals(1, send(null, Duration.ofSeconds(121)).runAttemptCount)
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        assertEquals(1, send(true).runAttemptCount)
        // Only the first send reached Dart: the second had no handler, and the locked send never
        // asked.
        assertEquals(listOf("drain"), drains)
        // The locked send starts no worker run, so started counts two while device_locked counts
        // one.
        assertEquals(mapOf("outbox_worker_started" to 2, "outbox_worker_retry" to 2, "outbox_device_locked" to 1), counts())
    }

    private fun alert(data: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, HermesFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // Each alert creates, starts and destroys the service.
        Robolectric.buildService(HermesFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).destroy()
    }

    /**
     * Formats each drained entry as outcome/reason.
     */
    private fun drainAlerts() = (await(messenger.dartCall(FCM, "drainServerAlertOutcomes", null)).value as List<*>)
        .map { (it as Map<*, *>).let { entry -> "${entry["outcome"]}/${entry["reason"]}" } }

    @Test
    fun serverAlertsRunTheirEngineAndTheOutcomesAreDrainedOnce() {
        // Clears alerts recorded before this test.
        drainAlerts()
        val jobs = mutableListOf<Any?>()
        // Records the job handed to the engine and completes with an outcome and reason the code
        // does not know.
        DartExecutor.dartEntrypoints["serverAlertBackgroundMain"] = { executor ->
            jobs += executor.binaryMessenger.dartCall(ALERT, "job", null).value
            executor.binaryMessenger.dartCall(ALERT, "complete", mapOf("outcome" to "bogus", "reason" to "bogus"))
        }
        val data = mapOf("kind" to "server_alert", "binding" to "gw-1", "event" to "server_offline", "time" to "1700000000000")
        // A time of "0123" makes the first alert invalid, so only the second is delivered.
        alert(data + ("time" to "0123"))
        alert(data)
        assertEquals(WorkInfo.State.SUCCEEDED, run("server-alert-delivery").state)
        // The job the engine receives is the whole alert data map.
        assertEquals(listOf(data), jobs)
        alert(data)
        // Locked by the time the worker runs, it starts no engine.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        assertEquals(WorkInfo.State.SUCCEEDED, run("server-alert-delivery").state)
        assertEquals(1, jobs.size)
        val received = "received/none"
        // Every alert first logs received; then the bad time is suppressed as invalid_payload, the
        // unknown completion is recorded as failed/local_policy, and the locked run as
        // suppressed/device_locked.
        assertEquals(listOf(received, "suppressed/invalid_payload", received, "failed/local_policy", received, "suppressed/device_locked"), drainAlerts())
        // Outcomes are drained once: a second drain returns nothing.
        assertEquals(emptyList<String>(), drainAlerts())
        // Each of the three alerts counts one server_alert native wake.
        assertEquals(mapOf("server_alert" to 3), counts())
        DartExecutor.dartEntrypoints.remove("serverAlertBackgroundMain")
    }

    private companion object {
        const val ENGINE = "com.example.unboundchat/ui_engine"
        const val BACKGROUND = "com.example.unboundchat/hermes_background_send"
        const val ALERT = "com.example.unboundchat/server_alert"
        const val FCM = "com.example.unboundchat/hermes_fcm/methods"
        const val OUTBOUND = "hermes_durable_outbound"
    }
}
