/*
 * Cuts PCM16 reads of any length into fixed-size float frames. Samples left over from one append
 * call wait in a reused buffer until the next call. Frame timestamps start at the constructor
 * value and advance by one frame duration per frame, so they follow the sample count rather than
 * when append is called.
 */
package com.evneza.teleprompter.speech

/**
 * Splits Android audio reads into exact 20 ms Sherpa frames and computes the
 * start timestamp of every output frame. Partial samples are retained across
 * read calls, while timestamps continue to advance with the consumed audio.
 */
internal class PcmFrameAccumulator(
    firstSampleAtNanos: Long,
    private val sampleRate: Int = SAMPLE_RATE,
    private val frameSamples: Int = FRAME_SAMPLES,
) {
    private var nextFrameAtNanos = firstSampleAtNanos
    private val pending = ShortArray(frameSamples)
    private var pendingSamples = 0

    fun append(
        samples: ShortArray,
        sampleCount: Int = samples.size,
    ): List<PcmFrame> {
        require(sampleCount in 0..samples.size)
        if (sampleCount == 0) return emptyList()

        // Capacity is the number of frames that can complete in this call: 100 pending plus 600
        // new samples with 320-sample frames gives 2.
        val frames = ArrayList<PcmFrame>((pendingSamples + sampleCount) / frameSamples)
        var readIndex = 0
        while (readIndex < sampleCount) {
            val copied = minOf(frameSamples - pendingSamples, sampleCount - readIndex)
            samples.copyInto(
                destination = pending,
                destinationOffset = pendingSamples,
                startIndex = readIndex,
                endIndex = readIndex + copied,
            )
            pendingSamples += copied
            readIndex += copied

            if (pendingSamples == frameSamples) {
                val floatSamples =
                    FloatArray(frameSamples) { index -> pending[index] / 32768.0f }
                frames += PcmFrame(
                    samples = floatSamples,
                    firstSampleAtNanos = nextFrameAtNanos,
                    sampleRate = sampleRate,
                )
                // With 320 samples at 16 kHz this adds 320 * 1,000,000,000 / 16,000 = 20,000,000
                // ns per frame.
                nextFrameAtNanos += frameSamples * NANOS_PER_SECOND / sampleRate
                pendingSamples = 0
            }
        }
        return frames
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_SAMPLES = 320
        const val NANOS_PER_SECOND = 1_000_000_000L
    }
}
