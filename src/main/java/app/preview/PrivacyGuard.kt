/*
 * Applies privacy changes to the session while holding PreviewHelper.lock, so they do not
 * interleave with other work on that lock. restoreSession either clears a gateway credential or,
 * on departure, restores an account. applyDevicePreviews sets preview flags from
 * devicePreviewsEnabled or, when that is absent, from requested.
 */
package app.preview

import com.jalvinex.unboundchat.hermes.HermesSession

internal object PrivacyGuard {
/** Applies account and gateway privacy under the preview lock. */
internal fun restoreSession(
    arguments: Map<*, *>?,
    store: () -> HermesSession,
    privacyChanged: ((HermesSession) -> Boolean) -> Boolean,
): Boolean = synchronized(PreviewHelper.lock) {
    // Only a Boolean true counts as departure, so null arguments take the credential-clearing path
    // with a null gatewayId.
    val departure = arguments?.get("departure") == true
    val ownerLifetime = arguments?.get("ownerLifetime")
    val account = arguments?.get("account")
    if (!departure) {
        return@synchronized privacyChanged { it.clearCredential(arguments?.get("gatewayId") as? String) }
    }
    val lifetime = ownerLifetime as? String
    // A restore is attempted only when ownerLifetime is absent or passes isUuid and the store
    // reports canRestore; otherwise the result is false.
    if ((ownerLifetime == null || isUuid(ownerLifetime)) &&
        account is String && store().canRestore(account, lifetime)
    ) {
        // The outcome of the restore itself decides, not the value privacyChanged returns.
        var restored = false
        privacyChanged { session -> session.restore(account, lifetime).also { restored = it } }
        restored
    } else false
}


/**
 * Accepts any 36-character string made only of lowercase hex digits and hyphens.
 */
fun isUuid(value: Any?): Boolean = value is String && value.length == 36 &&
    value.all { c -> c in "0123456789abcdef-" }

internal fun applyDevicePreviews(
    arguments: Map<*, *>,
    requested: Boolean,
    store: () -> HermesSession,
    privacyChanged: ((HermesSession) -> Boolean) -> Boolean,
): Boolean = synchronized(PreviewHelper.lock) {
    val session = store()
    // Explicit false disables both flags through privacyChanged; with neither true nor false, an
    // unchanged state returns true with no call.
    when {
        arguments["devicePreviewsEnabled"] == false -> privacyChanged { it.updatePreviews(false, false) }
        arguments["devicePreviewsEnabled"] == true -> session.updatePreviews(requested, true)
        session.isPreviewEnabled() == requested -> true
        requested -> session.setPreviewEnabled(true)
        else -> privacyChanged { it.setPreviewEnabled(false) }
    }
}
}
