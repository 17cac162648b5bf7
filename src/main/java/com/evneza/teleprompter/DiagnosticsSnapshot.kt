/*
 * Holds immutable latency percentiles in milliseconds and a dropped-frame count; a null percentile
 * means no value is available.
 */
package com.evneza.teleprompter

data class DiagnosticsSnapshot(
    val endToEndP50Ms: Double?,
    val endToEndP95Ms: Double?,
    val firstFrameP95Ms: Double?,
    val droppedFrames: Long
) {
    companion object {
        /**
         * Baseline with no percentile values and zero dropped frames.
         */
        val EMPTY = DiagnosticsSnapshot(
            endToEndP50Ms = null,
            endToEndP95Ms = null,
            firstFrameP95Ms = null,
            droppedFrames = 0
        )
    }
}
