/*
 * Supplies the since-boot nanosecond clock, which counts deep sleep, as a plain function.
 */
package com.evneza.teleprompter

import android.os.SystemClock

internal object ElapsedRealtimeNanos : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}
