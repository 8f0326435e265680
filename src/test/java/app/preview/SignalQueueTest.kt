/*
 * Checks SignalQueue's admission, eviction and removal rules on the same SharedPreferences file
 * the dispatcher uses, so a second queue built on that file reads back what the first one wrote.
 */
package app.preview

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queue's rules, on the preferences store HermesFcmDispatcher gives it. */
@RunWith(RobolectricTestRunner::class)
class SignalQueueTest {
    private val preferences = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("hermes_fcm_signals", Context.MODE_PRIVATE)

    /**
     * Wakes differ only by event id, so duplicates hinge on event and kind alone.
     */
    private fun wake(event: String) = HermesSignal(SignalKind.WAKE, "unbound_relay_event", "gw", "ch", event, 1L, "final")

    @Test
    fun tapsOutliveWakesAtCapacityAndTheQueueIsRestoredFromStorage() {
        // Trace with capacity 3: a, tap b and c fill it; d evicts a and the resync evicts c, while
        // the tap stays, leaving tap b, d, resync.
        val queue = SignalQueue(SignalQueueStore(preferences), capacity = 3)
        assertEquals(AppendResult.SAVED, queue.enqueueWake(wake("a")))
        assertTrue(queue.enqueueTap(wake("b")))
        // A queued tap blocks a wake of the same event.
        assertEquals(AppendResult.DUPLICATE, queue.enqueueWake(wake("b")))
        queue.enqueueWake(wake("c"))
        queue.enqueueWake(wake("d"))
        assertTrue(queue.enqueueResync())
        // A second resync is refused while one is already queued.
        assertFalse(queue.enqueueResync())
        val tap = wake("b").copy(kind = SignalKind.TAP)
        assertEquals(listOf(tap, wake("d"), HermesSignal(SignalKind.RESYNC)), queue.snapshot())
        // A new queue on the same preferences restores the same entries in the same order.
        assertEquals(queue.snapshot(), SignalQueue(SignalQueueStore(preferences), capacity = 3).snapshot())
        // Acknowledging matches the kind as well as the event.
        assertEquals(RemoveResult.ALREADY_ABSENT, queue.remove(wake("b")))
        assertEquals(RemoveResult.ACKNOWLEDGED, queue.remove(tap))
    }

    @Test
    fun aCorruptedStoredQueueLoadsAsEmpty() {
        // Writes truncated JSON under the queue key; commit rather than apply, so the write is
        // finished before the queue reads it.
        preferences.edit().putString("queue", "[{\"kind\":").commit()
        assertEquals(emptyList<HermesSignal>(), SignalQueue(SignalQueueStore(preferences)).snapshot())
    }
}
