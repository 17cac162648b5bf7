/*
 * Decides for each PCM frame whether someone is speaking by comparing the frame's RMS level
 * against three times an adaptive noise floor, never less than 0.015. Once voice is detected, it
 * stays active until frames have stayed below the threshold for 350 ms of frame time, so short
 * pauses do not toggle the state. The noise floor only learns from frames judged silent, so speech
 * never raises it. The instance holds mutable state, so frames must arrive in time order.
 */
package com.evneza.teleprompter.speech

import kotlin.math.max
import kotlin.math.sqrt

class SpeechActivityGate {
    private var noiseFloor = 0.0
    private var voiceActive = false
    private var lastAboveThresholdAtNanos: Long? = null

    fun observe(frame: PcmFrame): SpeechActivity {
        val rms = rms(frame)
        // Example: a floor of 0.01 gives max(0.015, 0.03) = 0.03; the initial floor of 0 gives
        // 0.015.
        val threshold = max(MINIMUM_THRESHOLD, noiseFloor * NOISE_MULTIPLIER)
        if (rms >= threshold) {
            voiceActive = true
            lastAboveThresholdAtNanos = frame.firstSampleAtNanos
        } else if (voiceActive) {
            val silenceStartedAt = lastAboveThresholdAtNanos ?: frame.firstSampleAtNanos
            // Example: if the last loud frame started at 1.00 s, a quiet frame starting at 1.35 s
            // ends speech.
            if (frame.firstSampleAtNanos - silenceStartedAt >= SILENCE_HANGOVER_NANOS) {
                voiceActive = false
                updateNoiseFloor(rms)
            }
        } else {
            updateNoiseFloor(rms)
        }
        return SpeechActivity(
            voiceActive = voiceActive,
            rms = rms,
            threshold = threshold,
            noiseFloor = noiseFloor,
        )
    }

    private fun updateNoiseFloor(rms: Double) {
        // Moving average: with floor 0.02 and rms 0.04, the new floor is 0.019 + 0.002 = 0.021.
        noiseFloor = noiseFloor * NOISE_HISTORY_WEIGHT + rms * NEW_SAMPLE_WEIGHT
    }

    private fun rms(frame: PcmFrame): Double {
        // An empty frame counts as silence rather than dividing by zero.
        if (frame.samples.isEmpty()) return 0.0
        var sum = 0.0
        for (sample in frame.samples) {
            val value = sample.toDouble()
            sum += value * value
        }
        return sqrt(sum / frame.samples.size)
    }

    private companion object {
        const val MINIMUM_THRESHOLD = 0.015
        const val NOISE_MULTIPLIER = 3.0
        const val NOISE_HISTORY_WEIGHT = 0.95
        const val NEW_SAMPLE_WEIGHT = 0.05
        const val SILENCE_HANGOVER_NANOS = 350_000_000L
    }
}
