/*
 * Checked cast to this class; non-instances, including null, raise ClassCastException.
 */
package reflection.casts

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public fun <T : Any> KClass<T>.cast(value: Any?): T {
    if (isInstance(value)) {
        return value as T
    }
    throw ClassCastException("Value cannot be cast to $qualifiedName")
}
