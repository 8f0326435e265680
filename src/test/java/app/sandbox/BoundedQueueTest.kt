/*
 * Checks that BoundedQueue keeps a head apart from its capacity: with capacity 2, "a" is the head
 * and "b" and "c" fill the queue, so "d" is refused. remove reports whether the head changed, and
 * drain empties everything that is left.
 */
package app.sandbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundedQueueTest {
    @Test
    fun headRunsFirstAndOverflowIsBounded() {
        val queue = BoundedQueue<String>(capacity = 2)
        assertTrue(queue.offer("a"))
        assertTrue(queue.offer("b"))
        assertTrue(queue.offer("c"))
        assertFalse(queue.offer("d"))
        assertEquals("a", queue.peek())
        // find also looks past the head: "c" is the first item greater than "b".
        assertEquals("c", queue.find { it > "b" })
        // Removing a queued item does not promote anything; removing the head does.
        assertFalse(queue.remove("b"))
        assertTrue(queue.remove("a"))
        assertEquals("c", queue.peek())
        // After "a" is removed "c" is the head, so drain returns just it and leaves the queue
        // empty.
        assertEquals(listOf("c"), queue.drain())
        assertNull(queue.peek())
    }
}
