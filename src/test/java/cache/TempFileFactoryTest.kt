/*
 * Checks that createTempFile returns a path directly inside the cache directory, leaves the file
 * uncreated and gives a different path on each call.
 */
package cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TempFileFactoryTest {
    @Test
    fun givesAFreshUncreatedPathInTheCacheDir() {
        val context = RuntimeEnvironment.getApplication()
        val first = TempFileFactory.createTempFile(context)
        assertEquals(context.cacheDir, first.parentFile)
        // Only a path is handed out; the caller is the one who creates the file.
        assertFalse(first.exists())
        assertNotEquals(first, TempFileFactory.createTempFile(context))
    }
}
