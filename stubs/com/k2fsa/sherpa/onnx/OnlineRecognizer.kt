/*
 * Stand-in for the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx), which no registry here serves,
 * nor its native library and model. It keeps only the members the app calls, loads nothing and
 * RECOGNIZES NOTHING: every stream is never ready to decode, its result is always empty text with
 * no timestamps, and no endpoint is ever detected. The app's own factory, loader, pipeline and
 * alignment run unchanged around it.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

/** Feature extraction settings; kept only so the app's config builds. */
class FeatureConfig(val sampleRate: Int, val featureDim: Int)

/** Zipformer2 CTC model file path (an asset path in the real library). */
class OnlineZipformer2CtcModelConfig(val model: String)

/** Model settings; the stand-in reads none of them. */
class OnlineModelConfig(
    val zipformer2Ctc: OnlineZipformer2CtcModelConfig,
    val tokens: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

/** Recognizer settings; the stand-in reads none of them. */
class OnlineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val enableEndpoint: Boolean,
    val decodingMethod: String,
)

/** A decoding result: the hypothesis text and each token's time in seconds from the stream start. */
class OnlineRecognizerResult(val text: String, val timestamps: FloatArray)

/** Audio stream; samples fed here are discarded. */
class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = Unit

    fun release() = Unit
}

/** Recognizer that never decodes anything, so every result is empty and no endpoint is seen. */
class OnlineRecognizer(assetManager: AssetManager?, config: OnlineRecognizerConfig) {
    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = false

    fun decode(stream: OnlineStream) = Unit

    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult("", FloatArray(0))

    fun isEndpoint(stream: OnlineStream): Boolean = false

    fun reset(stream: OnlineStream) = Unit

    fun release() = Unit
}
