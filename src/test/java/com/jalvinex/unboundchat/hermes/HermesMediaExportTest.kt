/*
 * Exercises the hermes_media_export channel of MainActivity's cached engine: bindOwner opens a
 * session for an epoch and namespace, and export in save, share or view mode stages a copy of a
 * source file and starts a picker or chooser for a result. The export reply settles with a status
 * once that result comes back through the activity. Replies are posted back to the main looper
 * from the store's own thread, so every wait polls with until. Shared and viewed copies are served
 * by HermesMediaExportProvider under the app's hermes.media.export authority, and the last test
 * attaches a new provider to another context to show served entries persist through what was
 * flushed.
 */
package com.jalvinex.unboundchat.hermes

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import com.jalvinex.unboundchat.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.DartReply
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowStorageManager
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Config installs ProxyBridge as StorageManager's shadow for every test here, so proxy descriptors
 * opened by the code under test go through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HermesMediaExportTest.ProxyBridge::class])
class HermesMediaExportTest {
    /**
     * Stands in for the platform's proxy file descriptor bridge (AppFuse), which Robolectric lacks:
     * reads the callback on its handler, as the bridge would, and hands the bytes out as a file.
     */
    @Implements(StorageManager::class)
    class ProxyBridge : ShadowStorageManager() {
        @Implementation
        fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
            // The callback's bytes are copied into a temporary file, which is then handed out as a
            // plain descriptor.
            val copy = File.createTempFile("proxy", null)
            val done = CountDownLatch(1)
            // The read is posted to the given handler and awaited; if that handler's looper
            // belonged to the calling thread, the await would never return.
            handler.post {
                // The size comes from onGetSize and the whole content is read once from offset 0;
                // copyOf keeps only as many bytes as onRead reports.
                val data = ByteArray(callback.onGetSize().toInt())
                copy.writeBytes(data.copyOf(callback.onRead(0, data.size, data)))
                // Released after the single read, so the callback sees its descriptor closed.
                callback.onRelease()
                done.countDown()
            }
            done.await()
            // Opened in the mode the caller asked for.
            return ParcelFileDescriptor.open(copy, mode)
        }
    }

    // The documents app the user picks a save target in.
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Every other operation answers null or 0.
         */
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    }

    private val channel = "com.example.unboundchat/hermes_media_export"
    private val engine = "com.example.unboundchat/ui_engine"
    private val bytes = "picture bytes".toByteArray()
    /**
     * Lowercase hex SHA-256 of bytes, 64 characters, sent as the expected hash.
     */
    private val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private lateinit var host: ActivityController<MainActivity>
    private val activity get() = host.get()
    private lateinit var source: File

    private val messenger get() =
        FlutterEngineCache.getInstance().get(engine)!!.dartExecutor.binaryMessenger

    /**
     * Lets launch see which test is about to run.
     */
    @get:Rule val test = TestName()

    @Before
    fun launch() {
        // An engine an earlier test left cached belongs to that test's application.
        FlutterEngineCache.getInstance().get(engine)?.destroy()
        if (test.methodName == "aFailedStartIsRetriedByBindOwnerAfterAQuiesce") {
            // A truncated index makes the session's start fail.
            File(RuntimeEnvironment.getApplication().filesDir, "hermes_media_export.json").writeText("[{")
        }
        host = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The source file is written after setup, into the activity's filesDir.
        source = File(activity.filesDir, "picture.jpg").apply { writeBytes(bytes) }
    }

    @After
    fun leave() {
        // Retires the host and engine, then idles so posted work ends within this test.
        host.pause().stop().destroy()
        FlutterEngineCache.getInstance().get(engine)?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Store work runs on the runtime's own thread; replies are posted back to the main looper.
    private fun until(what: String, done: () -> Boolean) {
        // Up to 1000 rounds of idling and 5 ms sleeps, then it fails with what it was waiting for.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * Returns only once the reply has arrived.
     */
    private fun call(method: String, args: Any?): DartReply =
        messenger.dartCall(channel, method, args).also { reply -> until(method) { reply.replied } }

    private fun bind(): Map<*, *> = call("bindOwner", mapOf("epoch" to 1, "namespace" to "chat")).value as Map<*, *>

    /**
     * The owner fields every call after bindOwner carries to name its session.
     */
    private fun owner(session: Any?) = mapOf("session" to session, "epoch" to 1, "namespace" to "chat")

    /**
     * Defaults export m1 for route room with the real hash; tests override id, route or hash to
     * provoke a case.
     */
    private fun export(session: Any?, mode: String, id: String = "m1", hash: String = this.hash, route: String = "room") =
        messenger.dartCall(
            channel, "export",
            owner(session) + mapOf(
                "id" to id, "route" to route, "asset" to "a1", "generation" to 7, "source" to source.path,
                "size" to bytes.size, "hash" to hash, "name" to "picture.jpg", "mime" to "image/jpeg", "mode" to mode,
            ),
        )

    private fun launched(): ShadowActivity.IntentForResult {
        var next: ShadowActivity.IntentForResult? = null
        // Polls until the activity has started something for result, the picker or the chooser,
        // and returns it.
        until("launch") { shadowOf(activity).nextStartedActivityForResult?.also { next = it } != null }
        return next!!
    }

    private fun settle(reply: DartReply): Any? {
        until("settle") { reply.replied }
        // Waits for the reply and returns its status.
        return (reply.value as Map<*, *>)["status"]
    }

    /**
     * Delivers the result to the activity as if the picker or chooser returned it.
     */
    private fun finish(picker: ShadowActivity.IntentForResult, code: Int, data: Intent?) =
        shadowOf(activity).receiveResult(picker.intent, code, data)

    @Test
    fun bindOwnerAnswersTheSessionMap() {
        val owner = bind()
        // The reply is the owner map with its session, plus save, share and view all allowed.
        assertEquals(owner(owner["session"]) + mapOf("canSave" to true, "canShare" to true, "canView" to true), owner)
    }

    @Test
    fun saveCopiesIntoThePickedDocumentOrSettlesCancelled() {
        // Registers Documents under the documents.test authority so the picked URI resolves.
        Robolectric.setupContentProvider(Documents::class.java, "documents.test")
        val session = bind()["session"]
        val saved = export(session, "save")
        val picker = launched()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("picture.jpg", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        finish(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents.test/picked.jpg")))
        assertEquals("saved", settle(saved))
        // The settled reply echoes the export's id, route, asset and generation with settled true.
        assertEquals(mapOf("id" to "m1", "route" to "room", "asset" to "a1", "generation" to 7, "settled" to true),
            (saved.value as Map<*, *>).filterKeys { it in setOf("id", "route", "asset", "generation", "settled") })
        assertArrayEquals(bytes, File(activity.filesDir, "picked.jpg").readBytes())

        val cancelled = export(session, "save", id = "m2")
        // A cancelled picker settles the export as cancelled.
        finish(launched(), Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", settle(cancelled))
    }

    @Test
    fun shareAndViewServeTheStagedFileToOtherApps() {
        val session = bind()["session"]
        val shared = export(session, "share")
        val chooser = launched()
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${activity.packageName}.hermes.media.export", uri.authority)

        val resolver = activity.contentResolver
        // The provider reports the display name and size of the staged copy.
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("picture.jpg", it.getString(it.getColumnIndexOrThrow("_display_name")))
            assertEquals(bytes.size.toLong(), it.getLong(it.getColumnIndexOrThrow("_size")))
        }
        assertEquals("image/jpeg", resolver.getType(uri))
        assertArrayEquals(bytes, ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(uri, "r")).readBytes())
        // Read-only, read mode only, and exactly content://<authority>/<ticket>.
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(uri, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(uri, null, null) }
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri, "rw") }
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(uri.buildUpon().appendPath("x").build(), "r") }
        assertThrows(FileNotFoundException::class.java) { resolver.query(uri.buildUpon().query("a=b").build(), null, null, null, null) }
        // A URI with a fragment is not the exact form, so it has no type.
        assertNull(resolver.getType(uri.buildUpon().fragment("f").build()))
        finish(chooser, Activity.RESULT_OK, null)
        assertEquals("shared", settle(shared))

        // Viewing needs an installed viewer for the type.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("image/jpeg")
            })
        }
        // The view export is m2, since m1 has already settled.
        val viewed = export(session, "view", id = "m2")
        val viewChooser = launched()
        val view = viewChooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/jpeg", view.type)
        // The view's data URI serves the same bytes as the shared one.
        assertArrayEquals(bytes, ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(view.data!!, "r")).readBytes())
        finish(viewChooser, Activity.RESULT_OK, null)
        assertEquals("viewed", settle(viewed))
    }

    @Test
    fun cancelsSettleInFlightExportsAndBadCallsAnswerInvalid() {
        // Each cancelling call is checked on its own session with an export left in flight.
        listOf(
            "cancel" to mapOf("id" to "m1"),
            "cancelRoute" to mapOf("route" to "room"),
            "closeOwner" to emptyMap(),
        ).forEach { (method, extra) ->
            val session = bind()["session"]
            val inFlight = export(session, "save")
            launched()
            // A second export while one is in flight is refused with busy.
            assertEquals("busy", export(session, "save", id = "m2").also { until("busy") { it.replied } }.errorCode)
            // The cancelling call replies settled true, and the in-flight export settles
            // cancelled.
            assertEquals(true, (call(method, owner(session) + extra).value as Map<*, *>)["settled"])
            assertEquals(method, "cancelled", settle(inFlight))
        }
        val session = bind()["session"]
        val inFlight = export(session, "save")
        launched()
        // quiescePartition for the namespace also settles the in-flight export as cancelled.
        assertEquals(mapOf("namespace" to "chat", "settled" to true), call("quiescePartition", mapOf("namespace" to "chat")).value)
        assertEquals("cancelled", settle(inFlight))

        // The rebind replaces the session, so an unknown session and the old one both answer
        // invalid, as does bindOwner without a namespace.
        bind()
        assertEquals("invalid", export("another-session", "save").also { until("invalid") { it.replied } }.errorCode)
        assertEquals("invalid", call("cancel", owner(session)).errorCode)
        assertEquals("invalid", call("bindOwner", mapOf("epoch" to 1)).errorCode)
    }

    @Test
    fun aFailedStartIsRetriedByBindOwnerAfterAQuiesce() {
        // The truncated index written in launch makes bindOwner fail with unavailable.
        assertEquals("unavailable", call("bindOwner", mapOf("epoch" to 1, "namespace" to "chat")).errorCode)
        // The quiesce runs without a started session and rewrites the index.
        assertEquals(mapOf("namespace" to "chat", "settled" to true), call("quiescePartition", mapOf("namespace" to "chat")).value)
        // After two seconds of looper time a fresh bindOwner succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(true, bind()["canSave"])
    }

    @Test
    fun copiesAreCheckedAgainstSizeAndHash() {
        Robolectric.setupContentProvider(Documents::class.java, "documents.test")
        val session = bind()["session"]
        // "00" plus the hash cut to 64 characters has the right length but the wrong value;
        // staging fails, the export settles unavailable and no chooser starts.
        val staged = export(session, "share", hash = "00$hash".take(64))
        assertEquals("unavailable", settle(staged))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // With a reversed hash the save picker still opens, but the copy into the picked document
        // fails the check and settles unavailable.
        val saved = export(session, "save", id = "m2", hash = hash.reversed())
        finish(launched(), Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents.test/picked.jpg")))
        assertEquals("unavailable", settle(saved))
        // A view with no app to show the type settles at once.
        assertEquals("no_handler", settle(export(session, "view", id = "m3")))
    }

    @Test
    fun servedFilesOutliveTheProcessUntilCancelled() {
        val session = bind()["session"]
        // Two shares on routes room and other: room's URI is kept, and other's is dropped by the
        // route cancel below.
        val (kept, dropped) = listOf("room", "other").map { route ->
            val shared = export(session, "share", id = route, route = route)
            val chooser = launched()
            finish(chooser, Activity.RESULT_OK, null)
            assertEquals("shared", settle(shared))
            chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        // The settled reply follows the flush.
        call("cancelRoute", owner(session) + ("route" to "other"))
        val resolver = activity.contentResolver
        // The cancelled route's file no longer opens, while the kept one still has its type.
        assertThrows(FileNotFoundException::class.java) { resolver.openFileDescriptor(dropped, "r") }
        assertEquals("image/jpeg", resolver.getType(kept))
        // The provider of a later process starts from what was flushed.
        val laterProcess = object : ContextWrapper(activity.application) {
            override fun getApplicationContext(): Context = this
        }
        val provider = HermesMediaExportProvider().apply {
            // Attached under the kept URI's authority.
            attachInfo(laterProcess, ProviderInfo().apply { authority = kept.authority })
        }
        provider.query(kept, null, null, null, null)!!.use {
            it.moveToFirst()
            // Column 0 holds the display name.
            assertEquals("picture.jpg", it.getString(0))
        }
        // The dropped entry is unknown to the new provider too.
        assertNull(provider.getType(dropped))
    }
}
