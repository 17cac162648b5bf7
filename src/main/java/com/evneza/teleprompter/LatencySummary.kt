/*
 * Turns per-update stage timestamps into p50 and p95 latencies in milliseconds. summarize takes
 * each stage as the difference of two timestamps on one event, converts it with nanosToMillis, and
 * sends the list through percentileOrNull to nearestRank. The first-frame stage uses only events
 * that have a first frame, so it can be null while the others are not. An empty event list makes
 * every field null.
 */
package com.evneza.teleprompter

import kotlin.math.ceil

object LatencySummary {
    /**
     * Stages are ASR (emitted minus audio-through), match (decided minus emitted), UI submit
     * (submitted minus decided), end-to-end (submitted minus audio-through) and first frame (frame
     * minus submitted). Any negative delta makes the whole call throw instead of skipping that
     * event.
     */
    fun summarize(events: List<LatencyEvent>): LatencyMetrics =
        LatencyMetrics(
            asrP50Ms = percentileOrNull(events.map { nanosToMillis(it.recognizerEmittedAtNanos - it.recognizedThroughAudioNanos) }, 0.50),
            asrP95Ms = percentileOrNull(events.map { nanosToMillis(it.recognizerEmittedAtNanos - it.recognizedThroughAudioNanos) }, 0.95),
            matchP50Ms = percentileOrNull(events.map { nanosToMillis(it.alignmentDecidedAtNanos - it.recognizerEmittedAtNanos) }, 0.50),
            matchP95Ms = percentileOrNull(events.map { nanosToMillis(it.alignmentDecidedAtNanos - it.recognizerEmittedAtNanos) }, 0.95),
            uiSubmitP50Ms = percentileOrNull(events.map { nanosToMillis(it.scrollTargetSubmittedAtNanos - it.alignmentDecidedAtNanos) }, 0.50),
            uiSubmitP95Ms = percentileOrNull(events.map { nanosToMillis(it.scrollTargetSubmittedAtNanos - it.alignmentDecidedAtNanos) }, 0.95),
            endToEndP50Ms = percentileOrNull(events.map { nanosToMillis(it.scrollTargetSubmittedAtNanos - it.recognizedThroughAudioNanos) }, 0.50),
            endToEndP95Ms = percentileOrNull(events.map { nanosToMillis(it.scrollTargetSubmittedAtNanos - it.recognizedThroughAudioNanos) }, 0.95),
            firstFrameP50Ms = percentileOrNull(events.mapNotNull { event -> event.firstFrameAtNanos?.let { nanosToMillis(it - event.scrollTargetSubmittedAtNanos) } }, 0.50),
            firstFrameP95Ms = percentileOrNull(events.mapNotNull { event -> event.firstFrameAtNanos?.let { nanosToMillis(it - event.scrollTargetSubmittedAtNanos) } }, 0.95),
        )

    /** Nearest-rank percentile; the rank is rounded up. */
    fun nearestRank(values: List<Double>, percentile: Double): Double {
        require(values.isNotEmpty()) { "Cannot calculate a percentile without samples" }
        // The percentile must lie in (0, 1]; zero would produce rank 0.
        require(percentile > 0.0 && percentile <= 1.0)
        // Samples reaching here from summarize are already non-negative, so this check matters for
        // direct callers.
        require(values.all { it.isFinite() && it >= 0.0 }) { "Latency samples must be finite and non-negative" }
        val sorted = values.sorted()
        // Example: 0.95 of 10 samples gives 9.5, rounded up to 10, the largest value; 0.50 of 10
        // gives rank 5, the fifth smallest. coerceIn keeps the rank a valid 1-based index.
        val rank = ceil(percentile * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    /** Empty stages are normal when, for example, no first frame was observed. */
    private fun percentileOrNull(values: List<Double>, percentile: Double): Double? =
        if (values.isEmpty()) null else nearestRank(values, percentile)

    /** Negative deltas mean the timestamps cannot belong to one monotonic timeline. */
    private fun nanosToMillis(nanos: Long): Double {
        // This IllegalArgumentException propagates out of summarize and aborts it.
        require(nanos >= 0) { "Negative latency indicates inconsistent clock origins: $nanos ns" }
        return nanos / 1_000_000.0
    }
}
