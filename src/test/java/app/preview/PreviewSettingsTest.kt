/*
 * Drives the preview method channel end to end under Robolectric. Each test sends method calls
 * through the binary messenger on which HermesFcmDispatcher's bridge was registered. It then
 * checks either the reply (its value or error code) or the state the call left in the
 * DiagnosticsRecorder store and the NotificationManager. The ok helper is for calls that must
 * succeed and the code helper is for calls expected to fail. Within a test the calls depend on
 * their order, because each setter builds on the account, context or credentials stored by the
 * calls before it.
 */
package app.preview

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalvinex.unboundchat.hermes.HermesFcmDispatcher
import com.jalvinex.unboundchat.hermes.HermesFirebaseMessagingService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.DartReply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The preview settings of hermes_fcm/methods, on a bridge registered as StreamingEngine does. */
@RunWith(RobolectricTestRunner::class)
class PreviewSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The bridge registers its handler on this messenger while the field is built, so every call
     * below reaches it; JUnit builds a new test instance, and with it a new FlutterEngine, for
     * each test method.
     */
    private val messenger = FlutterEngine(context).dartExecutor.binaryMessenger.also {
        HermesFcmDispatcher.createBridge(context, it).register()
    }
    /**
     * A getter, not a stored value, so the store is fetched again on every read and each assertion
     * sees it after the latest call.
     */
    private val session get() = DiagnosticsRecorder.store(context)
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun call(method: String, args: Any?): DartReply =
        messenger.dartCall("com.example.unboundchat/hermes_fcm/methods", method, args)

    /**
     * Fails the test, naming the method and its error code, unless the call replied and carried no
     * error code; then returns the reply's value, so null here means success with no result.
     */
    private fun ok(method: String, args: Any?): Any? =
        call(method, args).also { assertTrue("$method: ${it.errorCode}", it.replied && it.errorCode == null) }.value

    /**
     * Returns only the error code, for asserting a specific failure; it does not check that a
     * reply arrived.
     */
    private fun code(method: String, args: Any?) = call(method, args).errorCode

    /**
     * Builds setE2ePreviewContext arguments; tests vary only the owner lifetime and the gateway
     * list, and OWNER is the lifetime that takes the context first.
     */
    private fun context(owner: String = OWNER, gateways: List<String> = listOf("gw-a", "gw-b")) =
        mapOf("account" to "acct", "gateways" to gateways, "enabled" to true, "ownerLifetime" to owner)

    /**
     * The expiry is one hour ahead (3_600_000 ms), so the credential is unexpired at call time;
     * tests vary only the gateway or drop a key.
     */
    private fun credential(gateway: String = "gw-a") = mapOf(
        "gatewayId" to gateway, "deviceId" to "d1", "credential" to "secret",
        "expiresAt" to System.currentTimeMillis() + 3_600_000, "relayOrigin" to "https://relay.example",
    )

    @Test
    fun accountContextAndCredentialsAreStoredForTheOwningLifetime() {
        // An unrecognized key ("x") makes the whole account map invalid, so extra keys are
        // rejected rather than ignored.
        assertEquals("invalid_preview_account", code("setPreviewAccount", mapOf("account" to "acct", "x" to 1)))
        assertNull(ok("setPreviewAccount", mapOf("account" to "acct")))
        assertEquals("acct", session.account())
        // The terminal flag present: the lifetime takes the context and gets it echoed back.
        assertEquals(
            mapOf("ownerLifetime" to OWNER, "terminal" to false, "enabled" to true),
            ok("setE2ePreviewContext", context() + ("terminal" to false)),
        )
        // Without the terminal key the call replies null instead of echoing the context back.
        assertNull(ok("setE2ePreviewContext", context()))
        assertEquals(setOf("gw-a", "gw-b"), session.knownIds)
        // A single 201-character gateway id fails validation, and the call answers the invalid
        // code rather than a save failure.
        assertEquals("invalid_preview_context", code("setE2ePreviewContext", context(gateways = listOf("g".repeat(201)))))
        // A well-formed context for a different owner lifetime passes validation but is refused at
        // save time, because OWNER already holds the context.
        assertEquals("preview_context_save_failed", code("setE2ePreviewContext", context(owner = OTHER)))

        assertNull(ok("setPreviewCredential", credential()))
        // Account and owner are optional on a credential; the foreign case below shows that when
        // given they must match the stored account and the owning lifetime.
        assertNull(ok("setPreviewCredential", credential("gw-b") + mapOf("account" to "acct", "ownerLifetime" to OWNER)))
        assertTrue(session.hasGateway("gw-a") && session.hasGateway("gw-b"))
        val foreign = credential("gw-c") + mapOf("account" to "acct", "ownerLifetime" to OTHER)
        assertEquals("preview_credential_save_failed", code("setPreviewCredential", foreign))
        // Dropping relayOrigin invalidates the credential, so that key is required.
        assertEquals("invalid_preview_credential", code("setPreviewCredential", credential() - "relayOrigin"))

        // A terminal context ends the lifetime's gateways and credentials.
        ok("setE2ePreviewContext", context() + ("terminal" to true))
        assertTrue(session.knownIds.isEmpty())
        assertFalse(session.hasGateway("gw-a"))
        // The terminal context also leaves vetoAllows false.
        assertFalse(session.vetoAllows())
    }

    @Test
    fun previewEnabledFollowsTheDeviceFlag() {
        assertNull(ok("setPreviewEnabled", mapOf("enabled" to true)))
        assertTrue(session.vetoAllows())
        // devicePreviewsEnabled is optional; false turns vetoAllows off even while enabled is
        // true, and true turns it back on.
        assertNull(ok("setPreviewEnabled", mapOf("enabled" to true, "devicePreviewsEnabled" to false)))
        assertFalse(session.vetoAllows())
        assertNull(ok("setPreviewEnabled", mapOf("enabled" to true, "devicePreviewsEnabled" to true)))
        assertTrue(session.vetoAllows())
        // enabled false switches previews off whatever the device flag was.
        assertNull(ok("setPreviewEnabled", mapOf("enabled" to false)))
        assertFalse(session.isPreviewEnabled())
        // A non-boolean device flag is refused rather than coerced.
        assertEquals("invalid_preview_enabled", code("setPreviewEnabled", mapOf("enabled" to true, "devicePreviewsEnabled" to "yes")))
    }

    @Test
    fun clearingDropsOneGatewayOrTheDepartingAccount() {
        ok("setPreviewAccount", mapOf("account" to "acct"))
        ok("setPreviewCredential", credential())
        ok("setPreviewCredential", credential("gw-b"))
        // A non-string gateway id is refused before anything is cleared.
        assertEquals("invalid_preview_gateway", code("clearPreviewCredential", mapOf("gatewayId" to 7)))
        assertNull(ok("clearPreviewCredential", mapOf("gatewayId" to "gw-a")))
        assertFalse(session.hasGateway("gw-a"))
        assertTrue(session.hasGateway("gw-b"))
        // Another account cannot depart; the stored one takes its credentials with it.
        assertEquals("preview_credential_clear_failed", code("clearPreviewCredential", mapOf("departure" to true, "account" to "other")))
        // A departure for the stored account clears the account and every remaining credential at
        // once.
        assertNull(ok("clearPreviewCredential", mapOf("departure" to true, "account" to "acct", "ownerLifetime" to OWNER)))
        assertNull(session.account())
        assertFalse(session.hasGateway("gw-b"))
    }

    @Test
    fun notificationStringsRenameTheChannel() {
        // Starts from the default strings and overrides only the channel name, so the map still
        // has every required key.
        val strings = NotificationStrings.defaultStrings + ("channel_name" to "Nachrichten")
        // Removing one key (needs_input) invalidates the set, so the strings must be complete.
        assertEquals("invalid_notification_strings", code("setNotificationStrings", strings - "needs_input"))
        assertNull(ok("setNotificationStrings", strings))
        // The hermes_wake channel already exists and takes the new name.
        assertEquals("Nachrichten", manager.getNotificationChannel("hermes_wake").name)
    }

    @Test
    fun showPreviewReplacesTheDeliveredWakeWithTheSanitizedPreview() {
        // No activity of an earlier test counts as started: the app is in the background.
        while (HeadlessSessionManager.isForeground()) HeadlessSessionManager.deactivate()
        // Puts WorkManager on its test implementation before the messaging service runs, so any
        // work the wake path enqueues has somewhere to go.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        ok("setPreviewAccount", mapOf("account" to "acct"))
        ok("setPreviewEnabled", mapOf("enabled" to true))
        val wake = mapOf("event_type" to "unbound_relay_event", "gateway_id" to "gs", "channel_id" to "cs", "event_id" to "e1", "cursor" to "5")
        // Each wake field becomes a string extra on the messaging intent.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").apply { wake.forEach { (k, v) -> putExtra(k, v) } }
        // Creating the service and starting it with the intent delivers the wake, which posts the
        // notification the preview later replaces.
        Robolectric.buildService(HermesFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        val preview = mapOf(
            "gatewayId" to "gs", "channelId" to "cs", "eventId" to "e1", "eventClass" to "final",
            "title" to " Hi\n\tthere\u200b ", "sender" to "Ann", "text" to "Hello",
        )
        // An unknown key makes the preview invalid.
        assertEquals("invalid_preview", code("showPreview", preview + ("unknown" to "x")))
        assertNull(ok("showPreview", preview))
        // Advances the main looper ten seconds so that any delayed work posting the preview has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The tag is "hermes:2:" followed by gateway and channel ids (gs + cs); single also
        // asserts that the wake and the preview share this one notification.
        val shown = manager.activeNotifications.single { it.tag == "hermes:2:gscs" }.notification
        assertEquals("Hi there", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The wake's string cursor "5" is carried into the preview's extras as a Long.
        assertEquals(5L, shown.extras.getLong("hermes.preview.cursor"))
    }

    /**
     * Two distinct owner lifetime ids; only the fact that they differ matters to the tests.
     */
    private companion object {
        const val OWNER = "11111111-2222-3333-4444-555555555555"
        const val OTHER = "66666666-7777-8888-9999-aaaaaaaaaaaa"
    }
}
