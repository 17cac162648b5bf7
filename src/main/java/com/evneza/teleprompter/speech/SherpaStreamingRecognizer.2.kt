package com.evneza.teleprompter.speech

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineZipformer2CtcModelConfig

/**
 * Features are 16 kHz with 80 dimensions. numThreads outside 1..8 throws IllegalArgumentException.
 * Both model files are read from profile.modelDirectory.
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
