/*
 * Drives StreamingEngine's channels from the Dart side through the cached engine's messenger under
 * Robolectric. Each test builds a fresh engine and sends calls with dartCall. Where a handler
 * replies off the main thread, the test waits with await, which idles the main looper until a
 * reply arrives or five seconds pass. The tests cover the secure-store flush, exit reasons, the
 * process fingerprint and the render mode.
 */
package app.platform

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.SharedPreferences
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.jalvinex.unboundchat.MainActivity
import com.jalvinex.unboundchat.StreamingEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

/** The platform channels StreamingEngine registers, Dart played through the messenger. */
@RunWith(RobolectricTestRunner::class)
class PlatformChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun engine(): BinaryMessenger {
        StreamingEngine.initialize(app) {}
        // The !! fails the test if initialize left no engine under ENGINE_ID.
        return FlutterEngineCache.getInstance().get(ENGINE_ID)!!.dartExecutor.binaryMessenger
    }

    /** Replies from the handlers' executors are posted to the main looper. */
    private fun DartReply.await(): DartReply {
        // Returns even without a reply, so a missing answer fails the next assertion instead of
        // hanging the test.
        val deadline = System.currentTimeMillis() + 5000
        while (!replied && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    /**
     * Runs before and after each test, so no engine survives from one test into the next.
     */
    @Before
    @After
    fun retire() {
        FlutterEngineCache.getInstance().get(ENGINE_ID)?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun flushCommitsTheSecureStoresOrAnswersKeyNotDurable() {
        assertEquals(true, engine().dartCall(DURABILITY, "flush", null).await().value)
        for (name in listOf("FlutterSecureKeyStorage", "FlutterSecureStorageConfiguration:FlutterSecureStorage", "FlutterSecureStorage")) {
            assertTrue(name, File(app.dataDir, "shared_prefs/$name.xml").exists())
        }
        // Destroys the engine so the next initialize builds one on the locked context.
        retire()
        // On a device, credential-encrypted preferences throw this while the user is locked.
        val locked = object : Application() {
            init { attachBaseContext(app) }
            override fun getApplicationContext() = this
            // Only the secure stores fail; every other preference file still opens normally.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                if (name.startsWith("FlutterSecure")) throw IllegalStateException("user locked")
                else super.getSharedPreferences(name, mode)
        }
        StreamingEngine.initialize(locked) {}
        val messenger = FlutterEngineCache.getInstance().get(ENGINE_ID)!!.dartExecutor.binaryMessenger
        assertEquals("key_not_durable", messenger.dartCall(DURABILITY, "flush", null).await().errorCode)
    }

    @Test
    fun exitReasonsKeepMainProcessRecordsNewerThanSince() {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun record(process: String, pid: Int, at: Long) = manager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setPid(pid)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(at).build(),
        )
        // Two main-process exits at t and t plus 5000 ms, and one from a :remote process at t plus
        // 9000 ms.
        record(app.packageName, 11, 1_700_000_000_000)
        record(app.packageName, 12, 1_700_000_005_000)
        record("${app.packageName}:remote", 13, 1_700_000_009_000)
        val messenger = engine()
        fun pids(args: Any?): List<Any?> {
            val reply = messenger.dartCall(EXITS, "recentExitReasons", args).await().value as Map<*, *>
            assertEquals(true, reply["supported"])
            // Sorted because the order of the reply is not asserted.
            return (reply["records"] as List<*>).map { (it as Map<*, *>)["pid"] }.sortedBy { it as Int }
        }
        // Without sinceMs, both main-process pids come back and the :remote record, pid 13, is
        // left out.
        assertEquals(listOf(11, 12), pids(null))
        // A sinceMs equal to the first timestamp drops pid 11, so only strictly newer records
        // count.
        assertEquals(listOf(12), pids(mapOf("sinceMs" to 1_700_000_000_000)))
    }

    @Test
    fun fingerprintNeedsBootCount() {
        val messenger = engine()
        // No boot count is set yet, so the fingerprint is refused.
        assertEquals("unavailable", messenger.dartCall(EXITS, "currentProcessFingerprint", null).await().errorCode)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        val fingerprint = messenger.dartCall(EXITS, "currentProcessFingerprint", null).await().value as Map<*, *>
        assertEquals(setOf("pid", "processStartMs", "bootCount"), fingerprint.keys)
        assertEquals(Process.myPid(), (fingerprint["pid"] as Number).toInt())
        // processStartMs must equal the elapsed-realtime start, not wall-clock time.
        assertEquals(Process.getStartElapsedRealtime(), (fingerprint["processStartMs"] as Number).toLong())
        assertEquals(7, fingerprint["bootCount"])
    }

    @Test
    fun renderModeIsStoredReadBackAndAppliedByTheNextHost() {
        val messenger = engine()
        val active = messenger.dartCall(RENDER, "getActiveMode", null)
        // Read without await: an invalid mode is answered at once.
        assertEquals("invalid_render_mode", messenger.dartCall(RENDER, "setMode", "other").errorCode)
        assertTrue(messenger.dartCall(RENDER, "setMode", "surface").await().let { it.replied && it.errorCode == null })
        assertEquals("surface", messenger.dartCall(RENDER, "getMode", null).value)
        // getActiveMode stays unanswered while no activity hosts the engine.
        assertFalse(active.replied)
        val host = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Starting the activity answers the earlier getActiveMode with the stored mode.
        assertEquals("surface", active.value)
        host.pause().stop().destroy()
    }

    @Test
    fun pendingActiveModeFailsWhenTheEngineGoesBeforeAnyHost() {
        val messenger = engine()
        val active = messenger.dartCall(RENDER, "getActiveMode", null)
        // Nothing holds the headless engine: the next check retires it.
        messenger.dartCall("com.example.unboundchat/streaming_engine", "setOwner", false)
        shadowOf(Looper.getMainLooper()).idle()
        // The engine is retired before any host appears, so the pending getActiveMode fails with
        // host_unavailable.
        assertEquals("host_unavailable", active.errorCode)
    }

    private companion object {
        /**
         * Channel names the test expects StreamingEngine to register; a change on either side
         * breaks these tests.
         */
        const val ENGINE_ID = "com.example.unboundchat/ui_engine"
        const val DURABILITY = "com.example.chatapp/database_key_durability"
        const val EXITS = "com.example.chatapp/process_exit_reasons"
        const val RENDER = "com.example.chatapp/render_mode"
    }
}
