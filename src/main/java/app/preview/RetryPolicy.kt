/*
 * Decides which failed preview fetches may be retried and how long to wait.
 */
package app.preview

/** Bounded preview replay policy. */
internal object RetryPolicy {
    fun isCredentialRetry(outcome: String, reason: String) =
        outcome == "http_401" && reason in
            setOf("credential_expired", "generation_changed", "push_revision_changed", "signature_invalid")

    fun shouldRetryNetwork(status: String?, failures: Int, started: Long, now: Long) =
        status in setOf("network_error", "timeout", "http_429", "http_503") &&
            failures in 0..1 &&
            PreviewHelper.isWithinWindow(started, now) &&
            PreviewHelper.isWithinWindow(started, now + (failures + 1) * 60_000L)

    fun parseRetryDelay(value: String?): Long? =
        value?.toLongOrNull()?.takeIf { it >= 0 }?.coerceAtMost(60)
}
