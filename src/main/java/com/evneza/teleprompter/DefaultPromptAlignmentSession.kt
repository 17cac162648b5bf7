/*
 * Wraps one script in an alignment session. The script is normalized and indexed once at
 * construction, and that one ScriptIndex is shared by the aligner and its state machine.
 * Recognition, silence and manual-anchor events go straight to the aligner. Segment display text
 * and read-character counts are derived from the same index spans.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.alignment.AlignmentDecision
import com.evneza.teleprompter.alignment.AlignmentStateMachine
import com.evneza.teleprompter.alignment.CandidateScorer
import com.evneza.teleprompter.alignment.RecognitionObservation
import com.evneza.teleprompter.alignment.ScriptAligner
import com.evneza.teleprompter.alignment.ScriptIndex
import com.evneza.teleprompter.alignment.ScriptNormalizer
import com.evneza.teleprompter.alignment.TinyPinyinEncoder

/** Script-scoped alignment facade over [ScriptAligner]. */
class DefaultPromptAlignmentSession(script: String) : PromptAlignmentSession {
    private val index: ScriptIndex = ScriptNormalizer(TinyPinyinEncoder()).index(script)
    private val aligner = ScriptAligner(index, CandidateScorer(), AlignmentStateMachine(index))

    /**
     * Each display segment is the original script slice for that index span, trimmed, so its
     * length can be shorter than the span.
     */
    override val segments: List<String> = index.segments.map { segment ->
        script.substring(segment.originalStart, segment.originalEndExclusive).trim()
    }

    override fun onRecognition(observation: RecognitionObservation): AlignmentDecision = aligner.onRecognition(observation)

    override fun onSilence(nowNanos: Long): AlignmentDecision = aligner.onSilence(nowNanos)

    override fun onConfirmedSilence(nowNanos: Long): AlignmentDecision = aligner.onConfirmedSilence(nowNanos)

    override fun manualAnchor(segmentIndex: Int, nowNanos: Long): AlignmentDecision = aligner.manualAnchor(segmentIndex, nowNanos)

    override fun readCharacterCount(decision: AlignmentDecision): Int {
        // Decisions from a manual anchor report zero read characters; the reason is matched as a
        // literal string.
        if (decision.reason == "manual-anchor") return 0
        // A segment index outside either list yields 0 instead of throwing.
        val segment = index.segments.getOrNull(decision.segmentIndex) ?: return 0
        val displayedLength = segments.getOrNull(decision.segmentIndex)?.length ?: return 0
        // Counts inclusively from the segment start: originalStart 10 and originalOffset 14 give
        // 5, which is then clamped to the displayed length, so a 3-character segment returns 3.
        return (decision.originalOffset - segment.originalStart + 1).coerceIn(0, displayedLength)
    }

    override fun resetTransientEvidence() = aligner.resetTransientEvidence()
}
