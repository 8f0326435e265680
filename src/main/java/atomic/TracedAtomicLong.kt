/*
 * Atomic Long in a volatile field, updated through a static AtomicLongFieldUpdater. CAS records
 * only when it succeeds, while incrementAndGet and setValue record on every call unless the trace
 * is NoOpTrace.
 */
package atomic

import java.util.concurrent.atomic.AtomicLongFieldUpdater

class TracedAtomicLong(
    value: Long,
    private val trace: Trace,
) {
    /**
     * Must stay a volatile Long named "b" for the updater to find it.
     */
    @Volatile
    private var b: Long = value

    companion object {
        private val UPDATER =
            AtomicLongFieldUpdater.newUpdater(
                TracedAtomicLong::class.java,
                "b",
            )
    }

    fun compareAndSet(
        expect: Long,
        update: Long,
    ): Boolean =
        UPDATER.compareAndSet(this, expect, update).also { success ->
            if (success && trace != Trace.NoOpTrace) {
                trace.record("CAS($expect, $update)")
            }
        }

    fun getValue(): Long = b

    /**
     * Returns and records the value after the increment, e.g. 9 becomes 10 and "incAndGet():10" is
     * recorded.
     */
    fun incrementAndGet(): Long =
        UPDATER.incrementAndGet(this).also { value ->
            if (trace != Trace.NoOpTrace) {
                trace.record("incAndGet():$value")
            }
        }

    /**
     * The trace entry is written after the store, not atomically with it.
     */
    fun setValue(value: Long) {
        this.b = value
        if (trace != Trace.NoOpTrace) {
            trace.record("set($value)")
        }
    }

    override fun toString(): String = b.toString()
}
