/*
 * Atomic Int held in a volatile field and changed by a static AtomicIntegerFieldUpdater. Reads and
 * writes go straight to the field; CAS records only on success, while increments, decrements and
 * sets always record when a real trace is given.
 */
package atomic

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class TracedAtomicInt(
    value: Int,
    private val trace: Trace,
) {
    /**
     * Must stay a volatile Int named "b", or newUpdater throws when the companion initializes.
     */
    @Volatile
    private var b: Int = value

    companion object {
        private val UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(
                TracedAtomicInt::class.java,
                "b",
            )
    }

    fun compareAndSet(
        expect: Int,
        update: Int,
    ): Boolean =
        UPDATER.compareAndSet(this, expect, update).also { success ->
            if (success && trace != Trace.NoOpTrace) {
                trace.record("CAS($expect, $update)")
            }
        }

    /**
     * Records the new value, e.g. from 5 it returns 4 and records "decAndGet():4"; at
     * Int.MIN_VALUE it wraps to Int.MAX_VALUE.
     */
    fun decrementAndGet(): Int =
        UPDATER.decrementAndGet(this).also { value ->
            if (trace != Trace.NoOpTrace) {
                trace.record("decAndGet():$value")
            }
        }

    fun getValue(): Int = b

    /**
     * From Int.MAX_VALUE this wraps to Int.MIN_VALUE rather than failing.
     */
    fun incrementAndGet(): Int =
        UPDATER.incrementAndGet(this).also { value ->
            if (trace != Trace.NoOpTrace) {
                trace.record("incAndGet():$value")
            }
        }

    /**
     * The write and the trace record are separate steps, so another thread can change b between
     * them.
     */
    fun setValue(value: Int) {
        this.b = value
        if (trace != Trace.NoOpTrace) {
            trace.record("set($value)")
        }
    }

    override fun toString(): String = b.toString()
}
