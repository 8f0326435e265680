/*
 * Bridges a Flutter method channel to Google Identity authorization. attach registers the handler;
 * each authorizeWithoutResolution call checks its scopes, reserves a PendingResult and starts
 * authorize, and the completion listener claims that holder and replies through reportResult. Each
 * PendingResult hands out its Result at most once, so the listener, a synchronous failure and
 * dispose can never reply twice. pendingResults tracks replies in flight so dispose can fail them.
 */
package auth

import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

internal class GoogleAuthorizationHandler(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, "com.example.unboundchat/google_connector_authorization")
    private val authClient = Identity.getAuthorizationClient(context.applicationContext)
    /**
     * Holds every reply handed to authorize so dispose can reach it; claimed entries stay here
     * until the next call prunes them.
     */
    private val pendingResults = linkedSetOf<PendingResult>()

    private var disposed = false

    fun attach() {
        channel.setMethodCallHandler(this)
    }

    /**
     * The flag makes a second call return at once. The set is copied and cleared before replying,
     * and takeValue nulls each Result, so a completion listener that runs later claims null and
     * sends nothing.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        channel.setMethodCallHandler(null)
        pendingResults
            .toList()
            .also { pending -> pendingResults.clear() }
            .forEach { pending ->
                pending.takeValue()?.error(
                    "unavailable",
                    null,
                    null,
                )
            }
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Calls that arrive after dispose are refused before any pool slot is taken.
        if (disposed) {
            result.error("unavailable", null, null)
            return
        }
        if (call.method != "authorizeWithoutResolution") {
            result.notImplemented()
            return
        }

        val scopes =
            call
                .argument<List<String>>("scopes")
                ?.takeIf { requested ->
                    requested.isNotEmpty() && requested.size <= 32 &&
                        requested.all { it.length <= 512 && it.startsWith("https://www.googleapis.com/auth/") }
                }
        if (scopes == null) {
            result.error("invalid_request", null, null)
            return
        }

        // Pruning claimed entries here keeps the set from growing across calls.
        pendingResults.removeAll { it.isConsumed }
        // Only four holders may be live at once, so a fifth concurrent request is refused with
        // unavailable rather than queued.
        val pending = PendingResult.obtain(result)
        if (pending == null) {
            result.error("unavailable", null, null)
            return
        }

        val request =
            try {
                AuthorizationRequest
                    .builder()
                    .setRequestedScopes(scopes.map(::Scope))
                    .build()
            } catch (_: Exception) {
                // Claiming both sends the reply and frees the pool slot; the holder is not yet in
                // pendingResults, so nothing else can reach it.
                pending.claim()?.error("invalid_request", null, null)
                return
            }

        // Added before authorize starts, so dispose can fail this reply even if the task never
        // completes.
        pendingResults += pending
        try {
            // Whichever of the listener, the catch below or dispose reaches the Result first sends
            // the reply; the others get null and do nothing.
            authClient
                .authorize(request)
                .addOnCompleteListener { task ->
                    pending.claim()?.let { completedResult ->
                        completedResult.reportResult(task, scopes)
                    }
                }
        } catch (_: Exception) {
            // authorize threw before a listener could claim, so the reply is sent here and the
            // pool slot freed.
            pending.claim()?.error("unavailable", null, null)
        }
    }
}

/**
 * Turns the task outcome into one reply: a failed task gives unavailable, and a result that needs
 * user interaction returns only hasResolution true because this call never starts it. A direct
 * grant is checked before its details are returned.
 */
private fun Result.reportResult(
    task: Task<AuthorizationResult>,
    scopes: List<String>,
) {
    if (!task.isSuccessful) {
        error("unavailable", null, null)
        return
    }

    val authorization = task.result
    if (authorization.hasResolution()) {
        success(mapOf("hasResolution" to true))
        return
    }

    val account = authorization.toGoogleSignInAccount()
    // Rejects a grant unless it has an account id, an email and an access token and covers every
    // requested scope; extra granted scopes are fine. E.g. asking for A and B but being granted
    // only A gives not_connected.
    if (
        account?.id.isNullOrEmpty() ||
        account?.email.isNullOrEmpty() ||
        authorization.accessToken.isNullOrEmpty() ||
        !authorization.grantedScopes.containsAll(scopes)
    ) {
        error("not_connected", null, null)
        return
    }

    // account cannot be null here, because a null account already failed the id check.
    success(
        mapOf(
            "hasResolution" to false,
            "id" to account?.id,
            "email" to account?.email,
            "accessToken" to authorization.accessToken,
            "grantedScopes" to authorization.grantedScopes,
        ),
    )
}
