package com.evneza.teleprompter

import android.os.SystemClock

/**
 * Monotonic nanosecond clock that also counts deep sleep, so wall-clock changes never skew
 * intervals.
 */
private object FloatingOverlayElapsedRealtimeNanos : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
