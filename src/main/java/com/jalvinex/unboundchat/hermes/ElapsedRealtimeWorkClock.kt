/*
 * Wraps SystemClock.elapsedRealtime() as a no-argument function that returns milliseconds, and is
 * passed to RetryGate as its clock.
 */
package com.jalvinex.unboundchat.hermes

import android.os.SystemClock

public object ElapsedRealtimeWorkClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
