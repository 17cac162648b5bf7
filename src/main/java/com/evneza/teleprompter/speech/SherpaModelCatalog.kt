package com.evneza.teleprompter.speech

/**
 * Recognition profiles per ASR mode; every mode uses the one bundled model.
 */
object SherpaModelCatalog {
    /**
     * Every mode gets the same bundled model. Only the mode field differs between returned
     * profiles.
     */
    fun profile(mode: AsrMode): SherpaModelProfile = SherpaModelProfile(
        mode = mode,
        modelId = "zipformer-ctc-zh-int8-2025-06-30",
        modelVersion = "sherpa-onnx-1.13.6/zipformer-large-ctc-zh-155m-int8",
        displayName = "AI 跟随",
        modelDirectory = "asr/zipformer-large-ctc-zh-155m",
        approximateBytes = 162_529_280L,
        source = ModelSource.BUNDLED,
        requiresEntitlement = true,
    )
}
