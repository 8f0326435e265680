/*
 * Single-use holder for a Flutter reply, drawn from a process-wide pool of at most four live
 * holders. claim hands out the Result once and frees the pool slot; takeValue only empties the
 * holder. One shared lock guards the pool and every field.
 */
package auth

import io.flutter.plugin.common.MethodChannel.Result

class PendingResult private constructor(
    private var value: Result?,
) {
    companion object {
        private val LOCK = Any()
        private val POOL = LinkedHashSet<PendingResult>()

        // At most four results may be pending at the same time.
        fun obtain(value: Result): PendingResult? =
            synchronized(LOCK) {
                if (POOL.size >= 4) return@synchronized null
                PendingResult(value).also { pending -> POOL.add(pending) }
            }
    }

    private var consumed = false

    val isConsumed: Boolean
        get() =
            synchronized(LOCK) {
                consumed
            }

    /**
     * consumed is set before returning, so a second claim gets null; a holder already emptied by
     * takeValue still frees its slot here but returns null.
     */
    fun claim(): Result? =
        synchronized(LOCK) {
            if (consumed) return@synchronized null
            consumed = true
            POOL.remove(this)
            value.also { value = null }
        }

    /**
     * Leaves consumed false and keeps the holder in the pool until claim is called.
     */
    fun takeValue(): Result? =
        synchronized(LOCK) {
            value.also { value = null }
        }
}
