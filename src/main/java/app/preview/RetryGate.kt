/*
 * Runs a start action under one lock until it succeeds once. After failures, callers get false
 * until a delay computed by delayFor has passed.
 */
package app.preview

/// Lazy startup with exponential backoff: after a failure, calls inside the
/// backoff window report not-ready without calling `start`.
internal class RetryGate(
    private val start: () -> Unit,
    private val now: () -> Long,
) {
    private val lock = Any()
    private var started = false
    private var consecutiveFailures = 0
    private var retryAfter = 0L

    fun readyOrFail(): Boolean {
        synchronized(lock) {
            if (started) return true
            if (consecutiveFailures > 0 && now() < retryAfter) {
                return false
            }
            try {
                // start runs while the lock is held, so concurrent callers block until it returns.
                // Only Exception is caught, so an Error propagates without counting as a failure.
                start()
                started = true
                consecutiveFailures = 0
            } catch (error: Exception) {
                consecutiveFailures += 1
                retryAfter = now() + delayFor(consecutiveFailures)
            }
            return started
        }
    }

    fun markStarted() {
        synchronized(lock) {
            started = true
            consecutiveFailures = 0
        }
    }

    companion object {
        fun delayFor(attempt: Int): Long =
            minOf(1_000L shl (attempt - 1).coerceIn(0, 6), 60_000L)
    }
}
