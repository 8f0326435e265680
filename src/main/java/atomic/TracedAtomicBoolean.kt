/*
 * Keeps a boolean as a volatile Int holding 1 or 0, so one static AtomicIntegerFieldUpdater can
 * update it atomically. A successful compareAndSet and every setValue report to the trace unless
 * it is NoOpTrace.
 */
package atomic

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class TracedAtomicBoolean(
    value: Boolean,
    private val trace: Trace,
) {
    /**
     * The updater finds this field by the name "b" and needs it to be a volatile Int; renaming it
     * or changing its type makes newUpdater throw when the companion initializes.
     */
    @Volatile
    private var b: Int = if (value) 1 else 0

    companion object {
        private val UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(
                TracedAtomicBoolean::class.java,
                "b",
            )
    }

    fun compareAndSet(
        expect: Boolean,
        update: Boolean,
    ): Boolean {
        // Both arguments go through the same 1/0 mapping that stores are made with, so CAS(true,
        // false) succeeds only while b is 1.
        return UPDATER.compareAndSet(
            this,
            if (expect) 1 else 0,
            if (update) 1 else 0,
        ).also { success ->
            if (success && trace != Trace.NoOpTrace) {
                trace.record("CAS($expect, $update)")
            }
        }
    }

    /**
     * Any nonzero value reads as true, though only 1 or 0 is ever written.
     */
    fun isValue(): Boolean =
        this.b.let { current ->
            current != 0
        }

    fun setValue(value: Boolean) {
        this.b = if (value) 1 else 0
        if (trace != Trace.NoOpTrace) {
            trace.record("set($value)")
        }
    }

    override fun toString(): String = isValue().toString()
}
