/*
 * Tests the agent_schedule channel on the UI engine that StreamingEngine.initialize caches, and
 * the WorkManager work it schedules: heartbeat work under unboundchat_agent_schedule_v2 and
 * one-time due work named and tagged with each due time in ms. Every headless engine the worker
 * boots runs agentScheduleHeadlessMain, whose test entrypoint queues its messenger; the test plays
 * Dart by calling complete on it, after which the worker destroys the engine. Work runs on real
 * executors, so every wait polls its condition while idling the main looper and fails after 20
 * seconds.
 */
package com.jalvinex.unboundchat.schedule

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalvinex.unboundchat.StreamingEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The agent_schedule channel of StreamingEngine's Scheduler, then WorkManager running
// AgentScheduleWorker; Dart is played when a headless engine runs agentScheduleHeadlessMain.
@RunWith(RobolectricTestRunner::class)
class AgentScheduleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Messengers of started headless engines, in the order their entrypoints ran.
     */
    private val engines = LinkedBlockingQueue<BinaryMessenger>()
    /**
     * Read on every access, so each use gets the instance set up in setUp.
     */
    private val workManager get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        // Installed before initialize, so no engine started by scheduled work misses it.
        DartExecutor.dartEntrypoints["agentScheduleHeadlessMain"] = { engines.add(it.binaryMessenger) }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
        // Creates and caches the UI engine with the agent_schedule channel that schedule() uses.
        StreamingEngine.initialize(app) {}
    }

    @After
    fun tearDown() {
        DartExecutor.dartEntrypoints.remove("agentScheduleHeadlessMain")
    }

    /**
     * Polls instead of blocking because replies and worker callbacks arrive only while the main
     * looper is idled; check throws once 20 seconds have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The reply may arrive later from another thread, so this waits until it has replied.
     */
    private fun BinaryMessenger.schedule(method: String, args: Any? = null): DartReply =
        dartCall("com.example.unboundchat/agent_schedule", method, args).also { reply -> waitFor { reply.replied } }

    private fun schedule(method: String, args: Any? = null) =
        FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")!!.dartExecutor.binaryMessenger.schedule(method, args)

    /**
     * Due work carries the shared due tag plus its own per-time tag; only ENQUEUED requests count,
     * and the per-time tags are returned.
     */
    private fun pendingDue() =
        workManager.getWorkInfosByTag("unboundchat_agent_schedule_due").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .flatMap { it.tags }.filter { it.startsWith("unboundchat_agent_schedule_due_") }

    private fun heartbeat() = workManager.getWorkInfosForUniqueWork("unboundchat_agent_schedule_v2").get().single().state

    /** Registers a due time [inMs] ahead through the UI engine; answers the due request's id. */
    private fun registerDue(inMs: Long): UUID {
        // The due time becomes the unique work name's suffix, so the same ms value finds the
        // request.
        val dueAtMs = System.currentTimeMillis() + inMs
        schedule("register", mapOf("dueAtMs" to dueAtMs))
        return workManager.getWorkInfosForUniqueWork("unboundchat_agent_schedule_due_$dueAtMs").get().single().id
    }

    /**
     * Ends that work's initial delay so it runs now.
     */
    private fun start(id: UUID) = WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)

    private fun finished(id: UUID): WorkInfo.State {
        waitFor { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        return workManager.getWorkInfoById(id).get()!!.state
    }

    /** The messenger of the next schedule engine, once it runs agentScheduleHeadlessMain. */
    private fun nextEngine(): BinaryMessenger {
        waitFor { engines.isNotEmpty() }
        return engines.poll()!!
    }

    /** Plays Dart's complete; the worker then destroys the engine, whose channels all go. */
    private fun complete(engine: BinaryMessenger, success: Boolean) {
        engine.schedule("complete", mapOf("success" to success))
        // An empty channel set is how the test observes that the engine was destroyed.
        waitFor { engine.registeredChannels().isEmpty() }
    }

    @Test
    fun channelAnswersTimeZoneRegistersAndUnregisters() {
        assertEquals(TimeZone.getDefault().id, schedule("timeZone").value)
        val due = System.currentTimeMillis() + 600_000
        // The two registrations leave only the later due time pending; the earlier one is
        // replaced.
        schedule("register", mapOf("dueAtMs" to due - 1000))
        val state = schedule("register", mapOf("dueAtMs" to due)).value as Map<*, *>
        assertEquals(setOf("initialDelayMs", "deviceIdle", "powerSave", "backgroundRestricted"), state.keys)
        // The delay is the time left until due; the range allows for time spent since due was
        // computed.
        assertTrue((state["initialDelayMs"] as Number).toLong() in 590_000..600_000)
        assertEquals(listOf("unboundchat_agent_schedule_due_$due"), pendingDue())
        // The heartbeat's first run starts at once.
        complete(nextEngine(), true)
        assertEquals(WorkInfo.State.ENQUEUED, heartbeat())

        // A negative due time is refused with the unclassified failure code.
        assertEquals("agent_cron_failure_unclassified", schedule("register", mapOf("dueAtMs" to -1)).errorCode)
        // Unregister answers a zero delay, cancels the heartbeat and leaves no due work pending.
        assertEquals(0, (schedule("unregister").value as Map<*, *>)["initialDelayMs"])
        assertEquals(WorkInfo.State.CANCELLED, heartbeat())
        assertEquals(emptyList<String>(), pendingDue())
    }

    @Test
    fun workerRunsTheHeadlessScheduleEngineUntilDartCompletes() {
        val id = registerDue(60_000)
        complete(nextEngine(), true) // the heartbeat's run
        start(id)
        val messenger = nextEngine()
        // The generated plugins (flutter_inappwebview) and InAppWebViewPlugin serve on the engine.
        assertEquals(
            setOf(
                "com.example.unboundchat/agent_schedule",
                "com.pichillilorenzo/flutter_headless_inappwebview",
                "unboundchat/android_browser_actions",
            ),
            messenger.registeredChannels(),
        )
        // Scans started services for the foreground start that the worker requests; its
        // notification id and channel come from the intent's extras.
        val foreground = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "ACTION_START_FOREGROUND" }
        assertEquals(339969, foreground.getIntExtra("KEY_NOTIFICATION_ID", 0))
        val notification = foreground.getParcelableExtra("KEY_NOTIFICATION", Notification::class.java)!!
        assertEquals("agent_schedule_background", notification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("agent_schedule_background"))

        // The worker's channel adds its wake context to the wake state.
        assertEquals(TimeZone.getDefault().id, messenger.schedule("timeZone").value)
        // register without arguments on the worker engine answers wake fields: wakeDueAtMs matches
        // the running work's due tag, and nativeLateByMs is 0 here.
        val wake = messenger.schedule("register").value as Map<*, *>
        val due = workManager.getWorkInfoById(id).get()!!.tags.single { it.startsWith("unboundchat_agent_schedule_due_") }
        assertEquals(due, "unboundchat_agent_schedule_due_${wake["wakeDueAtMs"]}")
        assertEquals(0, wake["nativeLateByMs"])

        complete(messenger, true)
        assertEquals(WorkInfo.State.SUCCEEDED, finished(id))
    }

    @Test
    fun oneEngineAtATimeAndEveryEngineIsDestroyed() {
        val first = registerDue(60_000)
        // The heartbeat boots first and is held open by leaving it uncompleted.
        val heartbeat = nextEngine()
        // A due wake while the heartbeat's engine lives is turned away without an engine.
        start(first)
        // The due work fails without a second engine being booted.
        assertEquals(WorkInfo.State.FAILED, finished(first))
        assertTrue(engines.isEmpty())
        // Completing with false still destroys the engine and releases the admission.
        complete(heartbeat, false)
        // The released admission lets the next wake boot again.
        val second = registerDue(60_001)
        start(second)
        complete(nextEngine(), false)
        // A complete with success false ends the due work as FAILED.
        assertEquals(WorkInfo.State.FAILED, finished(second))
    }
}
