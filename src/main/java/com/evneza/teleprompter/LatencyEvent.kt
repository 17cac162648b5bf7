package com.evneza.teleprompter

/**
 * Stage timestamps for one guidance update, all on the same monotonic clock. firstFrameAtNanos is
 * null when no first frame was observed for the decision.
 */
data class LatencyEvent(
    val decisionId: Long,
    val recognizedThroughAudioNanos: Long,
    val recognizerEmittedAtNanos: Long,
    val alignmentDecidedAtNanos: Long,
    val scrollTargetSubmittedAtNanos: Long,
    val firstFrameAtNanos: Long?,
    val segmentIndex: Int,
    val score: Double,
    val state: String,
)
