/*
 * A fun interface, so a lambda taking the value can stand in for it.
 */
package camera.pipe

/**
 * Invoked with the held value when the last reference is released.
 */
fun interface DefaultFinalizer<T> {
    operator fun invoke(value: T)
}
