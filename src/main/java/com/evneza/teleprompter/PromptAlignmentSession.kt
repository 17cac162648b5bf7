/*
 * Aligns recognized speech with the prompt's segments. Recognition, silence, confirmed silence and
 * manual anchors each return an AlignmentDecision, and readCharacterCount turns that decision into
 * a count of characters read.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.alignment.AlignmentDecision
import com.evneza.teleprompter.alignment.RecognitionObservation

interface PromptAlignmentSession {
    val segments: List<String>
    fun onRecognition(observation: RecognitionObservation): AlignmentDecision
    fun onSilence(nowNanos: Long): AlignmentDecision
    fun onConfirmedSilence(nowNanos: Long): AlignmentDecision
    fun manualAnchor(segmentIndex: Int, nowNanos: Long): AlignmentDecision
    fun readCharacterCount(decision: AlignmentDecision): Int
    fun resetTransientEvidence()
}
