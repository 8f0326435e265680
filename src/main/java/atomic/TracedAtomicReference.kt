/*
 * Atomic nullable reference in a volatile field, updated through a static
 * AtomicReferenceFieldUpdater. CAS records only on success; getAndSet and setValue record on every
 * call unless the trace is NoOpTrace.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class TracedAtomicReference(
    value: Any?,
    private val trace: Trace,
) {
    @Volatile
    private var b: Any? = value

    companion object {
        /**
         * The field compiles to an Object field, which matches Any::class.java; the unchecked cast
         * only retypes the updater so null can be passed and returned.
         */
        private val UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(
                TracedAtomicReference::class.java,
                Any::class.java,
                "b",
            ) as AtomicReferenceFieldUpdater<TracedAtomicReference, Any?>
    }

    /**
     * The expected value is compared by reference identity, not equals, so an equal but distinct
     * object makes the swap fail.
     */
    fun compareAndSet(
        expect: Any?,
        update: Any?,
    ): Boolean =
        UPDATER.compareAndSet(this, expect, update).also { success ->
            if (success && trace != Trace.NoOpTrace) {
                trace.record("CAS($expect, $update)")
            }
        }

    /**
     * Records both the new value and the one it replaced, e.g. "getAndSet(x):null" when the holder
     * started empty.
     */
    fun getAndSet(value: Any?): Any? =
        UPDATER.getAndSet(this, value).also { oldValue ->
            if (trace != Trace.NoOpTrace) {
                trace.record("getAndSet($value):$oldValue")
            }
        }

    fun getValue(): Any? = b

    fun setValue(value: Any?) {
        this.b = value
        if (trace != Trace.NoOpTrace) {
            trace.record("set($value)")
        }
    }

    /**
     * A null value prints as "null" rather than throwing.
     */
    override fun toString(): String = b.toString()
}
