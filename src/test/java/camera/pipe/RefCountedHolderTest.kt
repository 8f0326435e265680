/*
 * Checks that RefCountedHolder hands out its value while references remain and passes it to the
 * finalizer on the last release. It also checks that CameraPipeComponent runs its config loader
 * during construction and keeps the Threads it was given.
 */
package camera.pipe

import camera.threading.Threads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class RefCountedHolderTest {
    @Test
    fun lastReleaseFinalizesOnceAndEndsAcquisition() {
        val finalized = mutableListOf<String>()
        // The holder starts with one reference and the acquire below adds a second, so it takes
        // two releases to finalize.
        val holder = RefCountedHolder("camera", DefaultFinalizer { finalized += it })
        assertEquals("camera", holder.acquire())
        holder.release()
        assertEquals(emptyList<String>(), finalized)
        holder.release()
        assertEquals(listOf("camera"), finalized)
        // Once finalized, acquire returns null.
        assertNull(holder.acquire())
    }

    @Test
    fun componentLoadsItsConfigWhenBuilt() {
        var loads = 0
        val threads = Threads()
        val component = CameraPipeComponent(threads) { loads++ }
        // The loader ran exactly once, during construction.
        assertEquals(1, loads)
        assertSame(threads, component.threads)
    }
}
