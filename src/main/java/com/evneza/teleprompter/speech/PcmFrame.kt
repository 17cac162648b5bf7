package com.evneza.teleprompter.speech

/**
 * One short frame of mono PCM16 audio converted to normalized floats.
 */
data class PcmFrame(
    val samples: FloatArray,
    val firstSampleAtNanos: Long,
    val sampleRate: Int = 16_000,
)
