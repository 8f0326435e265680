/*
 * Drives the app's play_update method channel as its Dart side would, through a MainActivity set
 * up by Robolectric, while AppUpdateStore plays both the user and the store. Requests go out on
 * the cached UI engine's messenger. Running the main looper then delivers posted replies and
 * install states before the test reads them. The path covered is check, which hands out a lease,
 * then launch, observe, restart and reconcile; their replies wait on the store's progress.
 */
package com.jalvinex.unboundchat.update

import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateStore
import com.jalvinex.unboundchat.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.DartReply
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayUpdateChannelTest {
    /**
     * A var because a test rebuilds it to give the channel a new host attachment; finish tears
     * down whichever one is current.
     */
    private var activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Looked up anew on each send, so calls follow whatever engine is cached under that id at the
     * time; !! throws if none is cached.
     */
    private val messenger get() = FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")!!.dartExecutor.binaryMessenger

    @After
    fun finish() {
        activity.pause().stop().destroy()
        FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")?.destroy()
        // Not reset(): that would drop the install-state listener the process session registered.
        AppUpdateStore.setUpdateNotAvailable()
    }

    /**
     * Leaves the looper alone, so a test can check that a call is still unanswered, as with
     * observe during the download.
     */
    private fun send(method: String, args: Any? = null): DartReply = messenger.dartCall("com.jalvinex.unboundchat/play_update", method, args)

    private fun call(method: String, args: Any? = null): DartReply = send(method, args).also { idle() }

    /**
     * idle runs only tasks already due; a delayed one, such as a call's timeout, needs idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val DartReply.map get() = value as Map<*, *>

    @Test
    fun checkLaunchObserveRestartAndReconcileFollowTheStore() {
        val none = call("check").map
        assertEquals(false, none["available"])
        assertNull(none["lease"])
        AppUpdateStore.setUpdateAvailable(7)
        val offer = call("check").map
        assertEquals(true, offer["available"])
        assertEquals(7, offer["versionCode"])
        val launch = call("launch", mapOf("lease" to offer["lease"], "immediate" to false))
        // launch stays open until the consent dialog is answered.
        assertFalse(launch.replied)
        AppUpdateStore.userAcceptsUpdate()
        idle()
        // Acceptance answers launch with the operation's id and phase downloading.
        assertEquals("downloading", launch.map["phase"])
        val id = launch.map["id"]
        val observe = send("observe", mapOf("operation" to id))
        AppUpdateStore.downloadStarts()
        idle()
        // The start of the download leaves observe open; it replies only at downloaded.
        assertFalse(observe.replied)
        AppUpdateStore.downloadCompletes()
        idle()
        assertEquals("downloaded", observe.map["phase"])
        assertEquals(true, call("check").map["downloaded"])
        assertEquals("installing", call("restart", mapOf("operation" to id)).map["phase"])
        AppUpdateStore.installCompletes()
        idle()
        val reconciled = call("reconcile").map
        assertEquals("ok", reconciled["status"])
        // completionAttempt is 1 for the single restart, and the INSTALLED state has marked the
        // operation installed.
        assertEquals(mapOf("id" to id, "immediate" to false, "versionCode" to 7, "phase" to "installed", "completionAttempt" to 1, "completionFailed" to false), reconciled["operation"])
    }

    @Test
    fun reconcileRelaunchesImmediateConsentOnlyForANewHostAttachment() {
        AppUpdateStore.setUpdateAvailable(11)
        val launch = call("launch", mapOf("lease" to call("check").map["lease"], "immediate" to true))
        AppUpdateStore.userAcceptsUpdate()
        idle()
        assertEquals("immediate", launch.map["phase"])
        val id = mapOf("operation" to launch.map["id"])
        assertEquals("ok", call("reconcile", id).map["status"])
        // No second consent flow was started for the same attachment.
        assertThrows(IllegalStateException::class.java) { AppUpdateStore.userAcceptsUpdate() }
        activity.pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // After the activity is rebuilt, reconcile opens the consent flow again, and the next
        // userAcceptsUpdate answers it.
        assertEquals("ok", call("reconcile", id).map["status"])
        AppUpdateStore.userAcceptsUpdate()
        AppUpdateStore.installCompletes()
        idle()
        assertEquals("installed", (call("reconcile").map["operation"] as Map<*, *>)["phase"])
    }

    @Test
    fun leasesAreSingleUseUnansweredCallsTimeOutAndUnknownMethodsAreNotImplemented() {
        AppUpdateStore.setUpdateAvailable(9)
        val lease = call("check").map["lease"]
        assertNotNull(lease)
        val launch = call("launch", mapOf("lease" to lease, "immediate" to true))
        // A lease is spent by its first launch, so reusing it fails with unavailable.
        assertEquals("unavailable", call("launch", mapOf("lease" to lease, "immediate" to true)).errorCode)
        // The unanswered launch times out once sixty seconds of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("timedOut", launch.errorCode)
        // The late consent answer must not reply a second time.
        AppUpdateStore.userRejectsUpdate()
        idle()
        // An unknown operation id gives unavailable, and a method the channel lacks is
        // notImplemented.
        assertEquals("unavailable", call("restart", mapOf("operation" to "unknown")).errorCode)
        assertTrue(call("rollback").notImplemented)
    }
}
