/*
 * Plays a push message that arrives while the user is still locked, then the ACTION_USER_UNLOCKED
 * broadcast, and checks what is stored, posted and enqueued across the two. A message is delivered
 * by building HermesFirebaseMessagingService with a MESSAGING_EVENT intent whose extras carry the
 * data payload. The Dart side is played on the hermes_fcm/methods channel of a new engine whose
 * bridge setUp registers. Recovery runs as unique WorkManager work that the test releases through
 * the test driver, while a registered hermesE2ePreviewMain entrypoint answers the preview engine's
 * job and complete calls, and outcome reasons are read back from drainPreviewOutcomes.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import app.preview.HeadlessSessionManager
import com.jalvinex.unboundchat.R
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A wake while the user is locked, then the unlock that recovers what was missed. */
@RunWith(RobolectricTestRunner::class)
class DirectBootRecoveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Shadow of UserManager, used to switch the user between locked and unlocked.
     */
    private val users = shadowOf(app.getSystemService(UserManager::class.java))
    private lateinit var methods: BinaryMessenger
    /**
     * The recovery flag kept in DirectBootWake's direct-boot preferences; false when it was never
     * written.
     */
    private val pending get() = DirectBootWake.directBootPreferences(app).getBoolean("pending", false)

    @Before
    fun setUp() {
        // DirectBootWake reaches WorkManager through AppInitializer, which like WorkManager keeps
        // the first instance of the process: each test starts them as a new process would.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // PRESERVE_EXECUTORS keeps WorkManager's own executors, so work runs on other threads and
        // waitFor has to poll in real time.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
        // No activity of an earlier test counts as started: the app is in the background.
        while (HeadlessSessionManager.isForeground()) HeadlessSessionManager.deactivate()
        // Each test registers the bridge on the messenger of its own new engine.
        methods = FlutterEngine(app).dartExecutor.binaryMessenger.also { HermesFcmDispatcher.createBridge(app, it).register() }
    }

    @After
    fun tearDown() {
        // Removed so a later test does not run this entrypoint.
        DartExecutor.dartEntrypoints.remove("hermesE2ePreviewMain")
        // The process-wide unlock receiver unregisters itself on the unlock broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        // Lets the unlock broadcast reach the receiver before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun call(method: String, args: Any? = null): DartReply =
        methods.dartCall("com.example.unboundchat/hermes_fcm/methods", method, args)

    private fun receive(data: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (k, v) -> putExtra(k, v) } }
        // Creating the service and starting it with the intent is what delivers the payload.
        Robolectric.buildService(HermesFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun receiveWhileLocked() {
        // The payload arrives while the user is locked.
        users.setUserUnlocked(false)
        receive(mapOf("v" to "1", "binding" to BINDING, "device" to DEVICE, "epoch" to "1", "cursor" to "3"))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 s of wall time, idling the main looper between tries; the final
        // assertion fails if the deadline passed first.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Suppress("UNCHECKED_CAST")
    private fun counted() = (call("drainPreviewOutcomes").value as List<Map<String, Any?>>).map { it["reason"] }

    @Test
    fun aWakeWhileLockedLeavesRecoveryPendingWithANotice() {
        // The stored strings are credential-encrypted: while locked the channel takes the defaults.
        app.getSharedPreferences("hermes_notification_strings", 0).edit().putString("channel_name", "Stored").commit()
        receiveWhileLocked()
        // The channel gets its default name, not the stored "Stored", because credential-encrypted
        // storage cannot be read while locked.
        assertEquals("Hermes messages", manager.getNotificationChannel("hermes_wake").name)
        // The wake leaves recovery pending and registers a receiver for the unlock.
        assertTrue(pending)
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_USER_UNLOCKED) })
        // Exactly one notice, tagged hermes_direct_boot, tells the user recovery is pending.
        val notice = manager.activeNotifications.single { it.tag == "hermes_direct_boot" }.notification
        assertEquals(app.getString(R.string.hermes_direct_boot_recovery_pending), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A payload carrying only a version is counted as payload_invalid next to the locked
        // wake's two reasons.
        receive(mapOf("v" to "2"))
        assertTrue(counted().containsAll(listOf("direct_boot_received", "direct_boot_posted", "payload_invalid")))
    }

    @Test
    fun theUnlockRecoversTheMissedPreviewsAndCancelsTheNotice() {
        val owner = "11111111-2222-3333-4444-555555555555"
        call("setPreviewAccount", mapOf("account" to "acct"))
        val context = mapOf("account" to "acct", "gateways" to listOf(BINDING), "enabled" to true, "ownerLifetime" to owner)
        // The context is sent twice, first with terminal false and then without that key.
        call("setE2ePreviewContext", context + ("terminal" to false))
        call("setE2ePreviewContext", context)
        val jobs = mutableListOf<Any?>()
        // Plays the preview engine: records the job it is given, then completes as shown with two
        // recovered events, newest first.
        DartExecutor.dartEntrypoints["hermesE2ePreviewMain"] = { executor ->
            val messenger = executor.binaryMessenger
            jobs += messenger.dartCall(HermesPreviewEngine.CHANNEL, "job", null).value
            fun event(id: String, cursor: Int, text: String) = mapOf(
                "gatewayId" to BINDING, "channelId" to "c1", "eventId" to id, "eventClass" to "final",
                "title" to "Ann", "sender" to "Team", "text" to text, "cursor" to cursor, "device" to DEVICE, "epoch" to 1,
            )
            val recovered = listOf(event("e9", 9, "newest"), event("e4", 4, "older"))
            messenger.dartCall(HermesPreviewEngine.CHANNEL, "complete", mapOf("outcome" to "shown", "preview" to mapOf("recovered" to recovered)))
        }
        receiveWhileLocked()
        // The user is unlocked before the broadcast is sent, so the receiver sees an unlocked
        // user.
        users.setUserUnlocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        val workManager = WorkManager.getInstance(app)
        // The unlock enqueues unique work named hermes_direct_boot; it runs only after the test
        // driver reports its constraints met.
        waitFor { workManager.getWorkInfosForUniqueWork("hermes_direct_boot").get().isNotEmpty() }
        val id = workManager.getWorkInfosForUniqueWork("hermes_direct_boot").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitFor { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        // Ten seconds of looper time let the notifications posted after the work finishes go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(id).get()!!.state)
        // A single recovery job asks from cursor 0 for the e2e channel, with eventId unlock and
        // recover set.
        assertEquals(listOf(mapOf("account" to "acct", "gatewayId" to BINDING, "channelId" to "e2e", "eventId" to "unlock", "cursor" to 0, "recover" to true)), jobs)
        // Success clears the pending flag and cancels the notice.
        assertFalse(pending)
        assertTrue(manager.activeNotifications.none { it.tag == "hermes_direct_boot" })
        // Oldest first, so the channel's notification ends with the newest event, as its preview.
        val shown = manager.activeNotifications.single { it.tag == "hermes:${BINDING.length}:${BINDING}c1" }.notification.extras
        assertEquals("newest", shown.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(counted().containsAll(listOf("direct_boot_recovery_started", "direct_boot_recovery_ok")))
    }

    private companion object {
        const val BINDING = "gw-home"
        const val DEVICE = "0123456789abcdef0123456789abcdef"
    }
}
