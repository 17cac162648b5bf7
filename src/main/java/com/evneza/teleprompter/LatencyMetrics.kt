/*
 * Holds millisecond percentiles for each latency stage. A field is null when its stage had no
 * samples. toSnapshot narrows these values to a diagnostics snapshot.
 */
package com.evneza.teleprompter

/**
 * toSnapshot keeps only end-to-end p50 and p95 and first-frame p95, while the dropped-frame count
 * comes from the caller rather than from these metrics.
 */
data class LatencyMetrics(
    val asrP50Ms: Double?,
    val asrP95Ms: Double?,
    val matchP50Ms: Double?,
    val matchP95Ms: Double?,
    val uiSubmitP50Ms: Double?,
    val uiSubmitP95Ms: Double?,
    val endToEndP50Ms: Double?,
    val endToEndP95Ms: Double?,
    val firstFrameP50Ms: Double?,
    val firstFrameP95Ms: Double?,
) {
    /** Reduces the stage metrics to the diagnostics snapshot; stage detail remains available above. */
    fun toSnapshot(droppedFrames: Long): DiagnosticsSnapshot =
        DiagnosticsSnapshot(
            endToEndP50Ms = endToEndP50Ms,
            endToEndP95Ms = endToEndP95Ms,
            firstFrameP95Ms = firstFrameP95Ms,
            droppedFrames = droppedFrames,
        )
}
