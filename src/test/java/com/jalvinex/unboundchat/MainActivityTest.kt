/*
 * Drives MainActivity under Robolectric and plays the Dart side by calling its platform channels
 * through the cached engine's binary messenger with dartCall, then reading the reply's value,
 * error code or notImplemented flag. Hosts are launched and retired through ActivityController, so
 * the order of pause, stop, destroy and further launches decides which host owns the engine cached
 * under ENGINE_ID. retire runs before and after every test, so no engine or posted task carries
 * over between tests. Timed behaviour of the streaming_engine channel is checked by advancing the
 * paused main looper's clock with idleFor rather than by waiting.
 */
package com.jalvinex.unboundchat

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.os.DeadSystemException
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.activity.OnBackPressedCallback
import com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The launch, device_scanner, screen_awake and streaming_engine, Dart played through the messenger. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Null once the engine has been retired; messenger asserts with !! and may only be called
     * while an engine is cached.
     */
    private fun cached() = FlutterEngineCache.getInstance().get(ENGINE_ID)
    private fun messenger() = cached()!!.dartExecutor.binaryMessenger
    private fun flags(controller: org.robolectric.android.controller.ActivityController<MainActivity>) =
        controller.get().window.attributes.flags

    /**
     * Annotated for both Before and After; idling afterwards lets tasks posted by destroy run
     * before the next step.
     */
    @Before
    @After
    fun retire() {
        cached()?.destroy()
        looper.idle()
    }

    @Test
    fun launchRegistersChannelsAndSecondHostReusesTheEngine() {
        val first = launch()
        val engine = cached()!!
        assertTrue(messenger().registeredChannels().containsAll(CHANNELS))
        // The render_mode channel answers getActiveMode with "texture".
        assertEquals("texture", messenger().dartCall("com.example.chatapp/render_mode", "getActiveMode", null).value)
        // From API 33 recents screenshots are turned off instead of FLAG_SECURE on pause.
        first.pause()
        assertEquals(0, flags(first) and FLAG_SECURE)
        first.stop().destroy()
        // The second host is launched after the first was destroyed; assertSame shows it reuses
        // the very engine instance, and the channel check shows its handlers are registered again.
        val second = launch()
        looper.idle()
        assertSame(engine, cached())
        assertTrue(messenger().registeredChannels().containsAll(CHANNELS))
        assertEquals(0, flags(second) and FLAG_SECURE)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backDispatchSwallowsOnlyDeadSystemFailures() {
        val activity = launch().get()
        // A var read only when the callback throws, so the thrown exception can be swapped later
        // without adding a second callback.
        var failure: RuntimeException = RuntimeException(DeadSystemException())
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = throw failure
        })
        // Two presses whose callback throws a RuntimeException caused by DeadSystemException both
        // return normally.
        activity.onBackPressed()
        activity.onBackPressed()
        failure = IllegalStateException("not a dead system")
        // Any other exception from a callback propagates out of onBackPressed.
        assertThrows(IllegalStateException::class.java) { activity.onBackPressed() }
    }

    @Test
    fun deviceScannerReadsCameraPermissionAndOpensAppSettings() {
        val activity = launch().get()
        // With CAMERA not granted and no rationale to show, the permission counts as permanently
        // denied.
        assertEquals(true, messenger().dartCall(SCANNER, "permanentlyDenied", null).value)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Showing a rationale means it can still be requested, so the answer becomes false.
        assertEquals(false, messenger().dartCall(SCANNER, "permanentlyDenied", null).value)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A granted permission is never permanently denied, even with no rationale.
        assertEquals(false, messenger().dartCall(SCANNER, "permanentlyDenied", null).value)

        assertTrue(messenger().dartCall(SCANNER, "openSettings", null).replied)
        // openSettings starts the app-details settings screen with a package URI naming this app.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
    }

    @Test
    fun screenAwakeFlagFollowsDartAndIsReappliedForTheNextHost() {
        val first = launch()
        // setEnabled with a Boolean sets FLAG_KEEP_SCREEN_ON on the current host's window.
        assertTrue(messenger().dartCall(AWAKE, "setEnabled", true).replied)
        assertEquals(FLAG_KEEP_SCREEN_ON, flags(first) and FLAG_KEEP_SCREEN_ON)
        // A non-Boolean argument answers invalid_shape and leaves the flag as it was.
        assertEquals("invalid_shape", messenger().dartCall(AWAKE, "setEnabled", "yes").errorCode)
        assertEquals(FLAG_KEEP_SCREEN_ON, flags(first) and FLAG_KEEP_SCREEN_ON)

        first.pause().stop().destroy()
        // Destroying the host clears the flag from its window, but the state Dart chose is kept
        // and applied to the next host's window.
        assertEquals(0, flags(first) and FLAG_KEEP_SCREEN_ON)
        val second = launch()
        assertEquals(FLAG_KEEP_SCREEN_ON, flags(second) and FLAG_KEEP_SCREEN_ON)
        messenger().dartCall(AWAKE, "setEnabled", false)
        assertEquals(0, flags(second) and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun aNewHostEvictsTheHolderWhichRecreatesWhenItReturns() {
        // True when a handler exists for the method, that is, the reply is not notImplemented.
        fun answers(channel: String, method: String, args: Any? = null) = !messenger().dartCall(channel, method, args).notImplemented
        val first = launch().pause()
        // Launching a second host while the first is only paused evicts the first from the engine.
        val second = launch()
        // The evicted host cleaned up when the second attached, and its own destroy leaves the engine alone.
        first.stop().destroy()
        assertTrue(answers(AWAKE, "setEnabled", true))
        assertTrue(answers(SCANNER, "permanentlyDenied"))
        assertEquals(FLAG_KEEP_SCREEN_ON, flags(second) and FLAG_KEEP_SCREEN_ON)

        // A host is evicted by a later launch that is then fully destroyed, so the engine has no
        // attached host when this one resumes.
        val evicted = launch().pause()
        val old = evicted.get()
        launch().pause().stop().destroy()
        evicted.resume()
        looper.idle()
        // Resuming the evicted host logs engine_host_recovery_started under the MainActivity tag
        // and recreates the activity: the controller now holds a new instance, and that instance
        // is attached to the engine's plugins.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "engine_host_recovery_started" })
        assertNotSame(old, evicted.get())
        assertSame(evicted.get(), cached()!!.plugins.attachedActivity)
        // After recovery every channel answers again, including play_update.
        for ((channel, method) in listOf(AWAKE to "setEnabled", SCANNER to "permanentlyDenied", "com.jalvinex.unboundchat/play_update" to "check")) {
            assertTrue(channel, answers(channel, method))
        }
    }

    @Test
    fun ownerSuspendsRetirementAndRefusalsBackOffUntilConsent() {
        val host = launch()
        val asked = mutableListOf<Long>()
        var consent = false
        // Records the uptime of each ask and consents only when consent is set and the call is
        // prepareDestroy.
        messenger().setDartHandler(STREAMING) { call, result ->
            asked += SystemClock.uptimeMillis()
            result.success(consent && call.method == "prepareDestroy")
        }
        // A non-Boolean setOwner answers invalid_owner.
        assertEquals("invalid_owner", messenger().dartCall(STREAMING, "setOwner", "yes").errorCode)
        // While Dart owns the engine, destroying the last host asks nothing, and the engine stays
        // cached.
        messenger().dartCall(STREAMING, "setOwner", true)
        host.pause().stop().destroy()
        looper.idle()
        assertTrue(asked.isEmpty())

        // Releasing ownership starts the retirement asks.
        messenger().dartCall(STREAMING, "setOwner", false)
        looper.idle()
        looper.idleFor(Duration.ofMillis(700))
        // Refusals back off by doubling: asks at 0, 100, 300 and 700 ms give gaps of 100, 200 and
        // 400 ms within the 700 ms idled.
        assertEquals(listOf(100L, 200L, 400L), asked.zipWithNext { a, b -> b - a })
        consent = true
        // The next ask falls 800 ms after the last; it now gets consent, and the engine is
        // destroyed and leaves the cache.
        looper.idleFor(Duration.ofMillis(800))
        assertNull(cached())
    }

    @Test
    fun retirementWithoutDartHandlerStaleConsentAndTimeout() {
        // With no Dart handler on streaming_engine, retiring the only host destroys the engine at
        // once.
        launch().pause().stop().destroy()
        looper.idle()
        assertNull(cached())

        val first = launch()
        val engine = cached()!!
        var pending: MethodChannel.Result? = null
        var asks = 0
        // Counts each ask and keeps its result unanswered.
        messenger().setDartHandler(STREAMING) { _, result -> asks++; pending = result }
        first.pause().stop().destroy()
        looper.idle()
        val second = launch()
        // The consent arrives only after a second host has launched.
        pending!!.success(true)
        looper.idle()
        // The owner changed while prepareDestroy was out, so the consent no longer counts.
        assertSame(engine, cached())
        // An unanswered prepareDestroy times out after 5 s and asks again only on the next check.
        second.pause().stop().destroy()
        // Ten seconds cover the 5 s timeout of the ask made at this destroy, yet only two asks
        // exist in total: a timed-out ask is not repeated by a timer.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2, asks)
        // setOwner triggers a fresh check, which asks a third time; left unanswered, the engine
        // stays cached.
        messenger().dartCall(STREAMING, "setOwner", false)
        looper.idle()
        assertEquals(3, asks)
        assertSame(engine, cached())
    }

    @Test
    fun invalidateNotificationActionsCancelsOnlyIdsInRange() {
        launch()
        // An intent for the notification plugin's action receiver; broadcasts built with it stand
        // for live notification actions.
        val intent = Intent(app, ActionBroadcastReceiver::class.java)
            .setAction("com.dexterous.flutterlocalnotifications.ActionBroadcastReceiver.ACTION_TAPPED")
        // FLAG_IMMUTABLE is always added; with FLAG_NO_CREATE the call returns null when no
        // matching broadcast exists, so it serves as a lookup.
        fun action(code: Int, flags: Int = 0) =
            PendingIntent.getBroadcast(app, code, intent, flags or PendingIntent.FLAG_IMMUTABLE)
        // Request codes are id × 16 + 1 for the two ends of the accepted id range and for the id
        // just below it.
        for (id in listOf(1207959552, 1342177279, 1207959551)) action(id * 16 + 1)
        fun invalidate(id: Any?) =
            messenger().dartCall(STREAMING, "invalidateNotificationActions", mapOf("id" to id)).value

        // The answer is true only for an id inside the range; just below, just above or a null id
        // answers false.
        assertEquals(true, invalidate(1207959552))
        assertEquals(true, invalidate(1342177279))
        assertEquals(false, invalidate(1207959551))
        assertEquals(false, invalidate(1342177280))
        assertEquals(false, invalidate(null))
        // Only broadcasts whose ids are in range were cancelled; the one below the range still
        // resolves.
        assertNull(action(1207959552 * 16 + 1, PendingIntent.FLAG_NO_CREATE))
        assertNull(action(1342177279 * 16 + 1, PendingIntent.FLAG_NO_CREATE))
        assertNotNull(action(1207959551 * 16 + 1, PendingIntent.FLAG_NO_CREATE))
    }

    @Test
    fun runDrainKeepsTheEngineUntilDartAnswers() {
        var drained: Boolean? = null
        // Starts the engine headless and runs a drain whose result is stored in drained.
        StreamingEngine.initialize(app) { it.runDrain { ok -> drained = ok } }
        val messenger = messenger()
        var pending: MethodChannel.Result? = null
        // The drain handler is installed only after 1200 ms of looper time, yet it still receives
        // the drain call within the next 500 ms.
        looper.idleFor(Duration.ofMillis(1200))
        messenger.setDartHandler(SEND) { call, result -> if (call.method == "drain") pending = result }
        looper.idleFor(Duration.ofMillis(500))
        // Until Dart answers, the drain has no result and the engine stays cached.
        assertNull(drained)
        assertNotNull(cached())
        // Answering true completes the drain with true and retires the engine.
        pending!!.success(true)
        looper.idle()
        assertEquals(true, drained)
        assertNull(cached())

        // Without a Dart handler the drain gives up after two minutes.
        StreamingEngine.initialize(app) { it.runDrain { ok -> drained = ok } }
        looper.idleFor(Duration.ofSeconds(119))
        assertNotNull(cached())
        // The engine is still cached at 119 s; by 121 s the drain has ended with false.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(false, drained)
    }

    private companion object {
        /**
         * Cache key under which MainActivity keeps its engine.
         */
        const val ENGINE_ID = "com.example.unboundchat/ui_engine"
        const val SCANNER = "com.example.unboundchat/device_scanner"
        const val AWAKE = "com.example.unboundchat/screen_awake"
        const val STREAMING = "com.example.unboundchat/streaming_engine"
        const val SEND = "com.example.unboundchat/hermes_background_send"
        /**
         * Every channel a launched host must register, with names exactly as registered.
         */
        val CHANNELS = listOf(
            STREAMING, SCANNER, AWAKE, SEND,
            "com.example.chatapp/database_key_durability",
            "com.example.chatapp/process_exit_reasons",
            "com.example.chatapp/render_mode",
            "com.example.unboundchat/agent_schedule",
            "com.example.unboundchat/google_connector_authorization",
            "com.example.unboundchat/hermes_fcm/methods",
            "com.example.unboundchat/hermes_media_export",
            "com.jalvinex.unboundchat/play_update",
        )
    }
}
