/*
 * Holds one alignment result: tracking state, segment index and offset, score, commit flag,
 * reason, and nanosecond audio and decision timestamps.
 */
package com.evneza.teleprompter.alignment

data class AlignmentDecision(
    val id: Long,
    val state: TrackingState,
    val segmentIndex: Int,
    val originalOffset: Int,
    val score: Double,
    val committed: Boolean,
    val recognizedThroughAudioNanos: Long,
    val decidedAtNanos: Long,
    val reason: String,
    val candidateSegmentIndex: Int? = null,
)
