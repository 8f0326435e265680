/*
 * Holds one head item plus up to capacity further items in arrival order, so at most capacity + 1
 * items are held at once. Offers beyond that are refused with false.
 */
package app.sandbox

import java.util.ArrayDeque

// A head item followed by an overflow queue bounded by capacity.
internal class BoundedQueue<T>(private val capacity: Int = 32) {
    private var head: T? = null
    private val overflow = ArrayDeque<T>()

    internal fun offer(item: T): Boolean {
        when (head) {
            null -> head = item
            else -> {
                if (overflow.size >= capacity) return false
                overflow.addLast(item)
            }
        }
        return true
    }

    internal fun peek(): T? = head

    internal fun find(predicate: (T) -> Boolean): T? {
        head?.let { if (predicate(it)) return it }
        for (candidate in overflow) {
            if (predicate(candidate)) return candidate
        }
        return null
    }

    internal fun remove(item: T): Boolean {
        // The head is matched by identity, and overflow items by equals.
        if (head !== item) {
            overflow.remove(item)
            return false
        }
        // Removing the head promotes the oldest overflow item, or leaves the head null when the
        // overflow is empty.
        head = overflow.pollFirst()
        return true
    }

    internal fun drain(): List<T> {
        val result = listOfNotNull(head) + overflow
        head = null
        overflow.clear()
        return result
    }
}
