/*
 * Immutable snapshot of the prompter screen: the script's segments, progress within the current
 * segment, speech-tracking status and latest recognition score, error text, mode choices and the
 * floating-window flag. Every field has a default, so the no-argument constructor yields the
 * initial loading state.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.alignment.TrackingState
import com.evneza.teleprompter.speech.AsrMode

data class PromptUiState(
    val phase: Phase = Phase.LOADING,
    val segments: List<String> = emptyList(),
    val currentSegment: Int = 0,
    val currentSegmentReadCharacters: Int = 0,
    val trackingState: TrackingState = TrackingState.UNCERTAIN,
    val voiceDetected: Boolean = false,
    val latestRecognition: String = "",
    val latestScore: Double = 0.0,
    val errorMessage: String? = null,
    val selectedMode: AsrMode = AsrMode.AI_FOLLOW,
    val loadedMode: AsrMode? = null,
    val targetDecisionId: Long = 0,
    val diagnostics: DiagnosticsSnapshot = DiagnosticsSnapshot.EMPTY,
    val sessionMode: PromptSessionMode = PromptSessionMode.AI_FOLLOW,
    val isFloatingActive: Boolean = false,
    val uniformReadPosition: Float = 0f,
    val isScriptFinished: Boolean = false,
)
