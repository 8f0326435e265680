/*
 * Factory functions for the traced atomic wrappers; each call builds an independent instance, and
 * leaving out the trace selects NoOpTrace, so nothing is recorded.
 */
package atomic

object Atomics {
    fun atomicBoolean(
        value: Boolean,
        trace: Trace = Trace.NoOpTrace,
    ) = TracedAtomicBoolean(value, trace)

    fun atomicInt(
        value: Int,
        trace: Trace = Trace.NoOpTrace,
    ) = TracedAtomicInt(value, trace)

    fun atomicLong(
        value: Long,
        trace: Trace = Trace.NoOpTrace,
    ) = TracedAtomicLong(value, trace)

    fun atomicReference(
        value: Any?,
        trace: Trace = Trace.NoOpTrace,
    ) = TracedAtomicReference(value, trace)
}
