/*
 * Runs the preview path in the background from a received wake to the replaced notification,
 * releasing the preview work through the WorkManager test driver. Dart is played by a
 * hermesE2ePreviewMain entrypoint that asks HermesPreviewEngine's channel for the job, records it
 * and completes it with the test's answer. The hermes_fcm method bridge lives on its own
 * FlutterEngine, and setUp sets account, enablement and a credential for gateway g1 through it
 * before any wake. Every drain removes what it returns, so a second drain shows only what happened
 * in between.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.preview.HeadlessSessionManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.DartReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A wake from HermesFirebaseMessagingService becomes the generic notification and preview work;
 * HermesPreviewWorker runs HermesPreviewEngine, whose Dart side is played here, and the notifier
 * replaces the notification. The drains of hermes_fcm/methods then hand over what happened.
 */
@RunWith(RobolectricTestRunner::class)
class PreviewPublicationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A bare engine whose messenger carries only the hermes_fcm bridge; no activity is built, so
     * the app stays in the background.
     */
    private val methods = FlutterEngine(app).dartExecutor.binaryMessenger.also {
        HermesFcmDispatcher.createBridge(app, it).register()
    }
    /**
     * Job maps the played Dart side received, one per engine that ran; empty means no fetch
     * happened.
     */
    private val jobs = mutableListOf<Any?>()

    @Before
    fun setUp() {
        // No activity of an earlier test counts as started: the app is in the background.
        while (HeadlessSessionManager.isForeground()) HeadlessSessionManager.deactivate()
        // PRESERVE_EXECUTORS keeps WorkManager's real executors, so the worker runs off the main
        // thread while runPreviewWork serves the main looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
        call("setPreviewAccount", mapOf("account" to "acct"))
        call("setPreviewEnabled", mapOf("enabled" to true))
        // The credential for g1 stays valid for one hour (3_600_000 ms); g2 never gets one.
        call("setPreviewCredential", mapOf(
            "gatewayId" to "g1", "deviceId" to "d1", "credential" to "secret",
            "expiresAt" to System.currentTimeMillis() + 3_600_000, "relayOrigin" to "https://relay.example",
        ))
    }

    @After
    fun tearDown() {
        // Removed so the played Dart side of one test does not answer engines in the next.
        DartExecutor.dartEntrypoints.remove("hermesE2ePreviewMain")
    }

    /**
     * Returns the reply without idling the looper.
     */
    private fun call(method: String, args: Any? = null): DartReply =
        methods.dartCall("com.example.unboundchat/hermes_fcm/methods", method, args)

    private fun receive(data: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } }
        // The service is created and started but not destroyed.
        Robolectric.buildService(HermesFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * A relay wake with event_class final; its tag is hermes:2:<gateway><channel>, so g1 and c1
     * give hermes:2:g1c1.
     */
    private fun wake(gateway: String, channel: String, event: String, cursor: Int) = mapOf(
        "event_type" to "unbound_relay_event", "gateway_id" to gateway, "channel_id" to channel,
        "event_id" to event, "cursor" to cursor.toString(), "event_class" to "final",
    )

    /** Plays the Dart side of each preview engine: answers job, then calls complete with [answer]. */
    private fun playDart(answer: (Map<*, *>) -> Any?) {
        // Called when an engine starts this entrypoint; answer(job) becomes the arguments of
        // complete. Tests that must not fetch pass an answer that throws and also check that jobs
        // stays empty.
        DartExecutor.dartEntrypoints["hermesE2ePreviewMain"] = { executor ->
            val messenger = executor.binaryMessenger
            val job = messenger.dartCall(HermesPreviewEngine.CHANNEL, "job", null).value as Map<*, *>
            jobs += job
            messenger.dartCall(HermesPreviewEngine.CHANNEL, "complete", answer(job))
        }
    }

    /** Runs the preview work of a notification to its end, the main thread serving the engine. */
    private fun runPreviewWork(tag: String): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // The unique work name is the notification tag prefixed by hermes_preview:, and single()
        // requires exactly one request under it.
        val id = workManager.getWorkInfosForUniqueWork("hermes_preview:$tag").get().single().id
        // The work waits on its constraints until the driver declares them met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val deadline = System.currentTimeMillis() + 20_000
        // Settled means finished, or back in ENQUEUED after at least one attempt, which is how a
        // retry looks.
        fun settled() = workManager.getWorkInfoById(id).get()!!.let {
            it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0
        }
        // Polls for up to 20 seconds, idling the main looper on each pass because the preview
        // engine's channel calls are served there.
        while (!settled() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Ten more seconds of looper time let tasks posted after the worker ends run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        return workManager.getWorkInfoById(id).get()!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun drained(method: String) = call(method).value as List<Map<String, Any?>>

    @Test
    fun aWakeIsPostedThenReplacedByTheFetchedPreviewAndTheDrainsReportIt() {
        playDart { job ->
            mapOf("outcome" to "shown", "preview" to mapOf(
                "gatewayId" to job["gatewayId"], "channelId" to job["channelId"], "eventId" to job["eventId"],
                "eventClass" to "final", "title" to "Lunch\u0007 today?", "sender" to " Bob ", "text" to "At  noon",
            ))
        }
        receive(wake("g1", "c1", "e1", 5))
        // The generic wake is posted under hermes_wake before the work runs.
        assertEquals("hermes_wake", manager.activeNotifications.single { it.tag == "hermes:2:g1c1" }.notification.channelId)
        assertTrue(runPreviewWork("hermes:2:g1c1").state.isFinished)
        // The job carries the cursor as the number 5, although the wake sent the string "5".
        assertEquals(listOf(mapOf("account" to "acct", "gatewayId" to "g1", "channelId" to "c1", "eventId" to "e1", "cursor" to 5)), jobs)
        val shown = manager.activeNotifications.single { it.tag == "hermes:2:g1c1" }.notification.extras
        // The shown notification drops the control character from the title, trims the sender and
        // collapses the double space in the text.
        assertEquals("Lunch today?", shown.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Bob", shown.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals("At noon", shown.getCharSequence(Notification.EXTRA_TEXT).toString())

        val outcomes = drained("drainPreviewOutcomes")
        assertTrue(outcomes.toString(), outcomes.any { it["outcome"] == "shown" })
        assertTrue(outcomes.toString(), outcomes.any { it["outcome"] == "native_wake" && it["reason"] == "posted" })
        // The second drain is empty because draining removes what it returns.
        assertEquals(emptyList<Any>(), drained("drainPreviewOutcomes"))
        // A server alert that is not well formed is received and suppressed, then drained once.
        receive(mapOf("kind" to "server_alert", "binding" to "gw-1", "event" to "server_offline"))
        assertEquals(listOf("received", "suppressed"), drained("drainServerAlertOutcomes").map { it["outcome"] })
        assertEquals(emptyList<Any>(), drained("drainServerAlertOutcomes"))
    }

    @Test
    fun aGatewayWithoutCredentialIsDeferredAndAsksForARemint() {
        // g2 has no credential from setUp, so no engine may run for it.
        playDart { error("no fetch without a credential") }
        receive(wake("g2", "c1", "e1", 1))
        // The deferral ends the work as SUCCEEDED, not as a retry.
        assertEquals(WorkInfo.State.SUCCEEDED, runPreviewWork("hermes:2:g2c1").state)
        assertTrue(jobs.isEmpty())
        // The remint request names g2 once; the following drain is empty.
        assertEquals(listOf("g2"), drained("drainPreviewRemintRequests").map { it["gatewayId"] })
        assertEquals(emptyList<Any>(), drained("drainPreviewRemintRequests"))
        assertTrue(drained("drainPreviewOutcomes").any { it["outcome"] == "deferred" })
    }

    @Test
    fun aNetworkFailureIsRetried() {
        // A network_error answer sends the work back to ENQUEUED with one attempt counted.
        playDart { mapOf("outcome" to "network_error", "preview" to null) }
        receive(wake("g1", "c2", "e1", 1))
        val retried = runPreviewWork("hermes:2:g1c2")
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
    }

    @Test
    fun workFromBeforeAPrivacyChangeIsStale() {
        playDart { error("stale work fetches nothing") }
        receive(wake("g1", "c3", "e1", 1))
        // Turning previews off removes the notifications and the generation the work was made in;
        // turning them on again does not bring that generation back.
        call("setPreviewEnabled", mapOf("enabled" to false))
        assertTrue(manager.activeNotifications.none { it.tag == "hermes:2:g1c3" })
        call("setPreviewEnabled", mapOf("enabled" to true))
        // The run ends SUCCEEDED without any job and reports stale_work.
        assertEquals(WorkInfo.State.SUCCEEDED, runPreviewWork("hermes:2:g1c3").state)
        assertTrue(jobs.isEmpty())
        assertTrue(drained("drainPreviewOutcomes").any { it["outcome"] == "stale_work" })
    }
}
