/*
 * Sends authorizeWithoutResolution calls over the UI engine's google_connector_authorization
 * channel, with the sign-in result stubbed through Identity.answer, and checks the reply map or
 * error code for each outcome. Before each test StreamingEngine.initialize puts the UI engine in
 * the cache. After each test the engine is destroyed and the stub is reset, so no state carries
 * over. Replies arrive only after the main looper idles.
 */
package auth

import android.os.Looper
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.jalvinex.unboundchat.StreamingEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.DartReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAuthorizationHandlerTest {
    private val scope = "https://www.googleapis.com/auth/drive.file"
    private lateinit var messenger: BinaryMessenger

    @Before
    fun startEngine() {
        StreamingEngine.initialize(RuntimeEnvironment.getApplication()) {}
        messenger = FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")!!.dartExecutor.binaryMessenger
    }

    @After
    fun signOut() {
        // Resets the stub so one test's answer does not reach the next; with no answer the handler
        // reports that a resolution is needed.
        Identity.answer = null
        FlutterEngineCache.getInstance().get("com.example.unboundchat/ui_engine")?.destroy()
    }

    private fun send(scopes: List<String>): DartReply =
        messenger.dartCall("com.example.unboundchat/google_connector_authorization", "authorizeWithoutResolution", mapOf("scopes" to scopes))

    /**
     * Sends the call, then idles the main looper so the answer is in before the reply is read.
     */
    private fun authorize(vararg scopes: String): DartReply = send(scopes.toList()).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun authorizeWithoutResolutionAnswersWhatTheSignInServiceGrants() {
        // With no answer set, only hasResolution true comes back.
        assertEquals(mapOf("hasResolution" to true), authorize(scope).value)
        // A granted result yields the account id, email, token and granted scopes, with
        // hasResolution false.
        Identity.answer = { AuthorizationResult("token", listOf(scope), GoogleSignInAccount("42", "ann@example.com"), null) }
        assertEquals(
            mapOf("hasResolution" to false, "id" to "42", "email" to "ann@example.com", "accessToken" to "token", "grantedScopes" to listOf(scope)),
            authorize(scope).value,
        )
    }

    @Test
    fun missingGrantsFailuresAndMalformedRequestsAnswerTheirCodes() {
        // A result granting none of the requested scopes answers not_connected.
        Identity.answer = { AuthorizationResult("token", emptyList(), GoogleSignInAccount("42", "ann@example.com"), null) }
        assertEquals("not_connected", authorize(scope).errorCode)
        // An exception from the service maps to unavailable.
        Identity.answer = { throw IllegalStateException("offline") }
        assertEquals("unavailable", authorize(scope).errorCode)
        // No scopes, a scope outside the accepted form and 33 scopes are each invalid_request.
        assertEquals("invalid_request", authorize().errorCode)
        assertEquals("invalid_request", authorize("https://example.com/auth/drive").errorCode)
        assertEquals("invalid_request", authorize(*Array(33) { scope }).errorCode)
    }

    @Test
    fun aFifthCallWhileFourArePendingIsUnavailable() {
        // Sent without idling, so all four stay pending.
        val pending = List(4) { send(listOf(scope)) }
        // A fifth call is refused at once while four are outstanding.
        assertEquals("unavailable", send(listOf(scope)).errorCode)
        assertFalse(pending.any { it.replied })
        shadowOf(Looper.getMainLooper()).idle()
        // Once the looper idles, the four pending calls complete normally.
        assertEquals(List(4) { mapOf("hasResolution" to true) }, pending.map { it.value })
    }
}
