/*
 * Checks that HandlerFactory makes main-looper Handlers that are asynchronous or ordinary as
 * requested, and that its shared scheduler is a DefaultFinalizer whose handler is asynchronous on
 * the main looper.
 */
package app.scheduling

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandlerFactoryTest {
    /**
     * A handler created async marks every message it sends as asynchronous, and isAsynchronous
     * reads that mark after the send.
     */
    private fun sendsAsync(handler: Handler): Boolean =
        Message.obtain(handler) {}.also { handler.sendMessage(it) }.isAsynchronous

    @Test
    fun createsAsyncHandlersAndTheSharedSchedulerRunsOnOne() {
        val looper = Looper.getMainLooper()
        assertTrue(sendsAsync(HandlerFactory.createHandler(looper, true)))
        assertFalse(sendsAsync(HandlerFactory.createHandler(looper, false)))
        // The cast fails the test if the scheduler is of another type.
        val scheduler = HandlerFactory.scheduler as DefaultFinalizer
        assertSame(looper, scheduler.handler.looper)
        assertTrue(sendsAsync(scheduler.handler))
    }
}
