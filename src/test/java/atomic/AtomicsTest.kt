/*
 * Checks that atomics built through Atomics with a Trace report each successful operation to it as
 * a string and record nothing for a failed compare-and-set. Atomics built without a trace work the
 * same way and record nothing.
 */
package atomic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AtomicsTest {
    /**
     * A Trace that keeps every event for the final assertion.
     */
    private class Recorder : Trace() {
        val events = mutableListOf<Any>()

        override fun record(event: Any) {
            events += event
        }
    }

    @Test
    fun tracedAtomicsRecordOnlySuccessfulOperations() {
        val trace = Recorder()
        val flag = Atomics.atomicBoolean(false, trace)
        assertTrue(flag.compareAndSet(false, true))
        // Fails because the flag is already true, so no event is added.
        assertFalse(flag.compareAndSet(false, true))
        val count = Atomics.atomicInt(5, trace)
        assertEquals(4, count.decrementAndGet())
        assertEquals(5, count.incrementAndGet())
        // count is 5, not 4, so this CAS fails and records nothing.
        assertFalse(count.compareAndSet(4, 0))
        // Wraps without error: Long.MAX_VALUE + 1 is Long.MIN_VALUE, and the event shows the
        // wrapped value.
        assertEquals(Long.MIN_VALUE, Atomics.atomicLong(Long.MAX_VALUE, trace).incrementAndGet())
        val ref = Atomics.atomicReference(null, trace)
        val a = "a"
        assertNull(ref.getAndSet(a))
        // Identity, not equality, decides a reference CAS.
        assertFalse(ref.compareAndSet(String(charArrayOf('a')), "b"))
        assertTrue(ref.compareAndSet(a, null))
        // Events name the operation and its arguments and, for the get variants, the returned
        // value.
        assertEquals(
            listOf("CAS(false, true)", "decAndGet():4", "incAndGet():5", "incAndGet():${Long.MIN_VALUE}", "getAndSet(a):null", "CAS(a, null)"),
            trace.events,
        )
        val untraced = Atomics.atomicInt(0)
        untraced.incrementAndGet()
        assertEquals(1, untraced.getValue())
    }
}
