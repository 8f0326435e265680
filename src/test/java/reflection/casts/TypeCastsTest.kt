/*
 * Checks the cast call on a KClass: a matching value comes back as is, while null and a value of
 * another type throw ClassCastException.
 */
package reflection.casts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TypeCastsTest {
    @Test
    fun castReturnsMatchingValuesAndRejectsNullAndMismatches() {
        assertEquals("x", String::class.cast("x"))
        assertThrows(ClassCastException::class.java) { String::class.cast(null) }
        assertThrows(ClassCastException::class.java) { String::class.cast(1) }
    }
}
