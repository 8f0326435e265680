/*
 * Wraps SystemClock.elapsedRealtime() as a no-argument function that returns milliseconds, and is
 * passed to BusyTracker as its clock.
 */
package com.jalvinex.unboundchat.hermes

import android.os.SystemClock

public object ElapsedRealtimeTicketClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
