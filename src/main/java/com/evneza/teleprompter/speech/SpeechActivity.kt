/*
 * Result of one gate decision, with the levels used to reach it.
 */
package com.evneza.teleprompter.speech

data class SpeechActivity(
    val voiceActive: Boolean,
    val rms: Double,
    val threshold: Double,
    val noiseFloor: Double,
)
