/*
 * Wraps a sherpa-onnx online recognizer that holds one stream. accept pushes a frame, decodes
 * while input is ready, and returns an update only when the text changes or an endpoint fires.
 * Each update carries its stream's audio origin so that token times in seconds can be placed in
 * absolute nanos. All three methods are synchronized, and accept and reset throw once the
 * recognizer is closed.
 */
package com.evneza.teleprompter.speech

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig

/**
 * Feeds PCM frames into one online CTC stream and emits cumulative hypotheses.
 *
 * Result timestamps are measured from the start of the current stream. When
 * endpoint detection closes a segment, the stream is reset and the next
 * segment is anchored to the end of the frame that produced the endpoint.
 */
class SherpaStreamingRecognizer(
    assets: AssetManager,
    profile: SherpaModelProfile = SherpaModelCatalog.profile(AsrMode.AI_FOLLOW),
    initialStreamAudioOriginNanos: Long,
    private val clockNanos: () -> Long = System::nanoTime,
    numThreads: Int = 3,
) : StreamingRecognizer {
    /**
     * Construction fails with IllegalArgumentException when numThreads is outside 1..8, because
     * recognizerConfig checks that range.
     */
    private val recognizer = OnlineRecognizer(
        assetManager = assets,
        config = recognizerConfig(profile = profile, numThreads = numThreads),
    )
    private var stream: OnlineStream = recognizer.createStream()
    private var streamAudioOriginNanos = initialStreamAudioOriginNanos
    private var lastText = ""
    private var closed = false

    @Synchronized
    override fun accept(frame: PcmFrame): SpeechUpdate? {
        check(!closed) { "SherpaStreamingRecognizer is closed" }
        require(frame.sampleRate == SAMPLE_RATE) {
            "Expected $SAMPLE_RATE Hz PCM, got ${frame.sampleRate} Hz"
        }

        stream.acceptWaveform(frame.samples, frame.sampleRate)
        // Draining every ready chunk makes the result reflect all samples accepted so far.
        while (recognizer.isReady(stream)) {
            recognizer.decode(stream)
        }

        val result = recognizer.getResult(stream)
        val isEndpoint = recognizer.isEndpoint(stream)
        // Unchanged text is suppressed, but an endpoint is reported even when its text matches the
        // last update, so callers see every segment close.
        if (result.text == lastText && !isEndpoint) return null

        // The timestamps are copied into an array owned by the update rather than the recognizer's
        // result.
        val update = SpeechUpdate(
            text = result.text,
            tokenTimestampsSeconds = result.timestamps.copyOf(),
            streamAudioOriginNanos = streamAudioOriginNanos,
            emittedAtNanos = clockNanos(),
            isEndpoint = isEndpoint,
        )

        if (isEndpoint) {
            recognizer.reset(stream)
            // The next segment is anchored to this frame's end: a frame starting at 1,000,000,000
            // ns with 320 samples at 16 kHz gives 1,020,000,000.
            streamAudioOriginNanos = frame.endAtNanos()
            // Clearing lastText lets the first non-empty text of the new segment be reported.
            lastText = ""
        } else {
            lastText = result.text
        }
        return update
    }

    @Synchronized
    override fun reset(newStreamAudioOriginNanos: Long) {
        check(!closed) { "SherpaStreamingRecognizer is closed" }
        recognizer.reset(stream)
        streamAudioOriginNanos = newStreamAudioOriginNanos
        lastText = ""
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        stream.release()
        recognizer.release()
    }

    private fun PcmFrame.endAtNanos(): Long =
        firstSampleAtNanos + samples.size * NANOS_PER_SECOND / sampleRate

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val NANOS_PER_SECOND = 1_000_000_000L
    }
}

/**
 * Builds a CPU greedy-search config with 16 kHz, 80-dimension features and endpoint detection
 * enabled. The model and tokens files are read from the profile's directory.
 */
fun recognizerConfig(
    profile: SherpaModelProfile,
    numThreads: Int = 3,
) = OnlineRecognizerConfig(
    featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80),
    modelConfig = OnlineModelConfig(
        zipformer2Ctc = OnlineZipformer2CtcModelConfig("${profile.modelDirectory}/model.int8.onnx"),
        tokens = "${profile.modelDirectory}/tokens.txt",
        numThreads = numThreads.also { require(it in 1..8) },
        debug = false,
        provider = "cpu",
    ),
    enableEndpoint = true,
    decodingMethod = "greedy_search",
)
