/*
 * Three possible outcomes of one load: Ready carries a profile and recognizer, while Denied and
 * Failed keep the AsrMode, and Failed also keeps the Throwable.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode
import com.evneza.teleprompter.speech.SherpaModelProfile
import com.evneza.teleprompter.speech.StreamingRecognizer

sealed interface ModelLoadResult {
    data class Ready(val profile: SherpaModelProfile, val recognizer: StreamingRecognizer) : ModelLoadResult
    data class Denied(val mode: AsrMode) : ModelLoadResult
    data class Failed(val mode: AsrMode, val cause: Throwable) : ModelLoadResult
}
