/*
 * Shares one value through an atomic count that starts at one. The release that brings the count
 * to zero passes the value to the finalizer, and any acquire after that returns null.
 */
package camera.pipe

import atomic.Atomics

/**
 * Ref-counted holder.
 */
class RefCountedHolder<T>(
    /**
     * Internal value.
     */
    val value: T,

    /**
     * Default finalizer.
     */
    defaultFinalizer: DefaultFinalizer<T>
) {
    private val counter = Atomics.atomicInt(1)
    /**
     * Internal finalizer.
     */
    private var finalizer = Atomics.atomicReference(defaultFinalizer)

    /**
     * Acquire value.
     */
    fun acquire(): T? {
        while (true) {
            val current = counter.getValue()

            // A count of zero is never raised again, so a late acquire cannot revive a value that
            // was already released.
            val new = if (current == 0) 0 else current + 1

            if (counter.compareAndSet(current, new)) {
                return if (new == 0) null else value
            }
        }
    }

    /**
     * Release value.
     */
    fun release() {
        if (counter.decrementAndGet() == 0) {
            val closeFinalizer = finalizer.getAndSet(null)
            (closeFinalizer as DefaultFinalizer<T>).invoke(value)
        }
    }
}
