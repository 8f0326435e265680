/*
 * Drives the hermes_fcm method and event channels of the cached UI engine under Robolectric,
 * feeding FCM intents straight into HermesFirebaseMessagingService and checking what reaches Dart,
 * the pending queue, the notification manager and the drained outcomes. Each test starts in the
 * state launchThenLeave leaves: a MainActivity was built so the engine exists, an event listener
 * is attached, and the activity is paused and stopped so pushes arrive in the background. The
 * signal queue and wake counters outlive a test, so setup acknowledges everything pending and
 * drains the counters before any push. After each test, the hosts are torn down and the Firebase
 * failure switches are reset.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import app.preview.HeadlessSessionManager
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.FirebaseInstallationsException
import com.google.firebase.messaging.FirebaseMessaging
import com.jalvinex.unboundchat.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.google.firebase.FirebaseOptions

/** Push receipt, the hermes_fcm channels, taps and dismissals, with the app in the background. */
@RunWith(RobolectricTestRunner::class)
class HermesPushTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Every MainActivity controller a test builds, so finish can stop and destroy each one; the
     * tap test appends a second host.
     */
    private val hosts = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Everything the event channel delivers, in arrival order: event maps on success, only the
     * error code on error, so assertions compare whole lists.
     */
    private val events = mutableListOf<Any?>()
    private lateinit var messenger: BinaryMessenger

    @Before
    fun launchThenLeave() {
        // An engine, or a started host, that an earlier test left behind belongs to that test's application.
        FlutterEngineCache.getInstance().get(ENGINE)?.destroy()
        // Loops until isForeground is false, so the pushes below are handled as background
        // receipts.
        while (HeadlessSessionManager.isForeground()) HeadlessSessionManager.deactivate()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // setup() runs create, start and resume, which puts the UI engine into FlutterEngineCache
        // under ENGINE; the next line needs it there.
        hosts += Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = FlutterEngineCache.getInstance().get(ENGINE)!!.dartExecutor.binaryMessenger
        // Subscribes the way a Dart listener would, so signals the service emits land in events.
        messenger.dartListen("$CHANNEL/events", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events += errorCode }
            override fun endOfStream() = Unit
        })
        // Pause and stop send the app to the background while the engine stays cached for channel
        // calls.
        hosts.last().pause().stop()
        // The queue is the process's: what earlier tests left in it is acknowledged first.
        pending().forEach { call("acknowledgeSignal", it) }
        // Draining the outcomes here empties them, so each test's counts() sees only its own
        // pushes.
        counts()
    }

    @After
    fun finish() {
        // Only hosts still at least STARTED are paused and stopped; the first host was already
        // stopped in launchThenLeave.
        hosts.forEach { if (it.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) it.pause().stop(); it.destroy() }
        // Destroys the engine so the next test's MainActivity creates a fresh one.
        FlutterEngineCache.getInstance().get(ENGINE)?.destroy()
        FirebaseOptions.unconfigured = false
        FirebaseMessaging.serverFailure = null
        FirebaseInstallations.serverFailure = null
    }

    /**
     * Runs every queued main-looper task, which is where channel replies and posted work are
     * delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every method call idles afterwards, so the reply and any events it causes are in place
     * before the caller reads them.
     */
    private fun call(method: String, args: Any? = null) = messenger.dartCall("$CHANNEL/methods", method, args).also { idle() }

    /**
     * Each signal map in this list can be passed back unchanged to acknowledgeSignal.
     */
    private fun pending() = call("pendingSignals").value as List<*>

    /**
     * Builds the intent FCM would deliver, each data pair as a string extra, and runs it through
     * one full service lifecycle: create, one startCommand with startId 1, destroy. The NEW_TOKEN
     * action carries its token under "token".
     */
    private fun push(data: Map<String, String>, action: String = "com.google.firebase.MESSAGING_EVENT") {
        val intent = Intent(action).setClass(app, HermesFirebaseMessagingService::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(HermesFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).destroy()
        // Notifications and events produced from main-thread tasks become visible only after this.
        idle()
    }

    /**
     * A well-formed relay wake for gateway gw-relay, channel ch-1 and cursor 42; only event_id
     * varies, so tests can make fresh or duplicate events. Its notification tag is RELAY_TAG.
     */
    private fun relay(event: String) =
        mapOf("event_type" to "unbound_relay_event", "gateway_id" to "gw-relay", "channel_id" to "ch-1", "event_id" to event, "cursor" to "42")

    /**
     * Null when no notification, or more than one, holds the tag.
     */
    private fun posted(tag: String) = manager.activeNotifications.singleOrNull { it.tag == tag }?.notification

    /**
     * Keeps only native_wake entries, keyed by reason; one fresh and one repeated push give
     * {posted=1, duplicate=1}. Draining also empties the list.
     */
    private fun counts() = (call("drainPreviewOutcomes").value as List<*>).map { it as Map<*, *> }
        .filter { it["outcome"] == "native_wake" }.associate { it["reason"] to it["count"] }

    /**
     * Sets the E2E context for one gateway with previews off; tests use it to make a binding known
     * or unknown.
     */
    private fun context(gateway: String) = call(
        "setE2ePreviewContext",
        mapOf("account" to "acct", "gateways" to listOf(gateway), "enabled" to false, "ownerLifetime" to "6f1c2a4e-8a55-4d0c-9d3b-1b2f3c4d5e6f"),
    )

    @Test
    fun relayEventIsQueuedOnceEmittedAndPostedWithTheSummary() {
        // First receipt of ev-1: one wake event, one pending signal, the child under hermes_wake
        // with the needs_input summary, and a group summary under the hermes_conversations tag.
        push(relay("ev-1") + ("event_class" to "needs_input") + ("google.priority" to "high"))
        val wake = mapOf("type" to "wake") + relay("ev-1")
        assertEquals(listOf(wake), events)
        assertEquals(listOf(wake), pending())
        val child = posted(RELAY_TAG)!!
        assertEquals("hermes_wake", child.channelId)
        assertEquals("Needs your input", child.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Hermes messages", posted("hermes_conversations")!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Hermes messages", manager.getNotificationChannel("hermes_wake").name)
        // Repeating ev-1 counts as duplicate, and the unknown key makes ev-2 payload_invalid;
        // neither emits, so events keeps one entry.
        push(relay("ev-1") + ("event_class" to "needs_input"))
        push(relay("ev-2") + ("unexpected" to "x"))
        assertEquals(1, events.size)
        assertEquals(mapOf("posted" to 1, "duplicate" to 1, "payload_invalid" to 1), counts())
    }

    @Test
    fun e2eWakeForAKnownBindingEmitsResyncAndPosts() {
        // An E2E wake carries no event_type, only version, binding, device, epoch and cursor.
        val wake = mapOf("v" to "1", "binding" to "gw-e2e", "device" to "0123456789abcdef0123456789abcdef", "epoch" to "3", "cursor" to "9")
        // With no account set yet, this push is counted as context_empty.
        push(wake)
        call("setPreviewAccount", mapOf("account" to "acct"))
        // A context naming another gateway is accepted, but the next push names gw-e2e, so it
        // counts as binding_unknown and emits nothing.
        assertEquals(null, context("gw-other").errorCode)
        push(wake)
        assertEquals(emptyList<Any?>(), events)
        context("gw-e2e")
        push(wake)
        assertEquals(listOf(mapOf("type" to "resync")), events)
        // The tag follows RELAY_TAG's pattern: the gateway's length, 6 for gw-e2e, then gateway
        // and channel run together, the channel slot holding e2e. The extra joins device, epoch 3
        // and cursor 9 with colons.
        val notice = posted("hermes:6:gw-e2ee2e")!!
        assertEquals("e2e:0123456789abcdef0123456789abcdef:3:9", notice.extras.getString("hermes.preview.event"))
        assertEquals(mapOf("context_empty" to 1, "binding_unknown" to 1, "posted" to 1), counts())
    }

    @Test
    fun newTokenRegistersAndDeletedMessagesResyncOnlyWhileSignalsArePending() {
        // NEW_TOKEN emits registered with the token as installation_id. The first deleted_messages
        // arrives with nothing pending and emits nothing; once ev-3 is pending, the second emits
        // resync.
        push(mapOf("token" to "fid-1"), "com.google.firebase.messaging.NEW_TOKEN")
        push(mapOf("message_type" to "deleted_messages"))
        push(relay("ev-3"))
        push(mapOf("message_type" to "deleted_messages"))
        val registered = mapOf("type" to "registered", "installation_id" to "fid-1")
        assertEquals(listOf(registered, mapOf("type" to "wake") + relay("ev-3"), mapOf("type" to "resync")), events)
    }

    @Test
    fun pendingSignalsAreAcknowledgedAndTheInstallationIdAnswered() {
        push(relay("ev-4"))
        push(relay("ev-5"))
        // pending() lists signals in arrival order, ev-4 then ev-5.
        val (first, second) = pending()
        assertEquals(true, call("acknowledgeSignal", first).let { it.replied && it.errorCode == null })
        // Acknowledging the same signal again still replies without an error.
        assertEquals(true, call("acknowledgeSignal", first).let { it.replied && it.errorCode == null })
        // A map lacking the relay fields is rejected with invalid_signal rather than ignored.
        assertEquals("invalid_signal", call("acknowledgeSignal", mapOf("type" to "wake")).errorCode)
        assertEquals(listOf(second), pending())
        // The app as built carries its Firebase configuration: the stand-in makes the id and keeps it.
        val id = call("currentInstallationId").value
        // The channel answers the id the Installations instance reports, and a second call returns
        // the same value.
        assertEquals(FirebaseInstallations.getInstance().id.result, id)
        assertEquals(id, call("currentInstallationId").value)
    }

    @Test
    fun installationIdFailuresAnswerStableCodes() {
        // A registration failure whose message is SERVICE_NOT_AVAILABLE maps to a code of its own.
        FirebaseMessaging.serverFailure = IOException("SERVICE_NOT_AVAILABLE")
        assertEquals("fcm_service_unavailable", call("currentInstallationId").errorCode)
        // An unlisted wrapper gives the generic code of its cause.
        FirebaseMessaging.serverFailure = RuntimeException(IOException("X"))
        assertEquals("fcm_io_exception", call("currentInstallationId").errorCode)
        FirebaseMessaging.serverFailure = null
        // With the messaging failure cleared, the error moves to the installations step, where
        // TOO_MANY_REQUESTS has its own code.
        FirebaseInstallations.serverFailure = FirebaseInstallationsException(FirebaseInstallationsException.Status.TOO_MANY_REQUESTS)
        assertEquals("fcm_too_many_requests", call("currentInstallationId").errorCode)
        // Past registration, an unmapped failure falls back to the installation-ID code.
        FirebaseInstallations.serverFailure = Exception("X")
        assertEquals("fcm_installation_id_failed", call("currentInstallationId").errorCode)
        // Unconfigured options take precedence over the installations failure that is still set.
        FirebaseOptions.unconfigured = true
        assertEquals("fcm_bad_config", call("currentInstallationId").errorCode)
    }

    @Test
    fun tappingThePostedNotificationPersistsAndEmitsTheTap() {
        push(relay("ev-6"))
        // Sending the content intent starts the tap activity rather than reaching the stopped
        // host.
        posted(RELAY_TAG)!!.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals("com.jalvinex.unboundchat.HermesNotificationTap", tap.component?.className)
        // Cleared so that only the events of the relaunched host are checked.
        events.clear()
        // Relaunching MainActivity with the tap intent makes it emit a tap signal built from the
        // relay fields and queue it as pending.
        hosts += Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        idle()
        val tapped = mapOf("type" to "tap") + relay("ev-6")
        assertEquals(listOf(tapped), events)
        assertEquals(listOf(tapped), pending())
        // After handling, the host's intent has lost the tap action and the hermes_fcm_signal
        // extra.
        assertNull(hosts.last().get().intent.action)
        assertFalse(hosts.last().get().intent.hasExtra("hermes_fcm_signal"))
    }

    @Test
    fun dismissingReachesTheReceiverAndThePreviewNotifier() {
        push(relay("ev-7"))
        // The delete intent reaches its receiver through the looper, so idle runs it before the
        // checks.
        posted(RELAY_TAG)!!.deleteIntent.send()
        idle()
        assertNull(posted(RELAY_TAG))
        // The drain may also hold native_wake entries; only the dismissed ones are compared.
        val outcomes = (call("drainPreviewOutcomes").value as List<*>).map { (it as Map<*, *>)["outcome"] }
        assertEquals(listOf("dismissed"), outcomes.filter { it == "dismissed" })
    }

    private companion object {
        const val ENGINE = "com.example.unboundchat/ui_engine"
        const val CHANNEL = "com.example.unboundchat/hermes_fcm"
        /**
         * Tag of relay(): hermes:, the length 8 of gw-relay, then gw-relay and ch-1 run together.
         */
        const val RELAY_TAG = "hermes:8:gw-relaych-1"
    }
}
