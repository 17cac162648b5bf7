package com.evneza.teleprompter.alignment

/**
 * Carries emission time and recognized-audio end, which can differ.
 */
data class RecognitionObservation(
    val text: String,
    val emittedAtNanos: Long,
    /** End of the audio covered by this observation, in nanoseconds. */
    val recognizedThroughAudioNanos: Long,
    val voiceActive: Boolean,
)
