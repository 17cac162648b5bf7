/*
 * Returns nanoseconds since boot, including deep sleep, from SystemClock on each call.
 */
package com.evneza.teleprompter

import android.os.SystemClock

private object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
