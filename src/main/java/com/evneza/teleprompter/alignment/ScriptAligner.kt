/*
 * Routes recognition observations to the alignment state machine. Silent observations go straight
 * to its silence handling, while voiced ones are first scored against the script index from the
 * machine's current cursor and recovery state. Every other method forwards directly to the state
 * machine, which holds the mutable alignment state.
 */
package com.evneza.teleprompter.alignment

class ScriptAligner(
    private val index: ScriptIndex,
    private val scorer: CandidateScorer,
    private val stateMachine: AlignmentStateMachine
) {
    fun onRecognition(observation: RecognitionObservation): AlignmentDecision {
        if (!observation.voiceActive) {
            return stateMachine.onSilence(
                nowNanos = observation.emittedAtNanos,
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos
            )
        }

        // Cursor and recovery fields are read before onObservation runs, so scoring uses the state
        // from before this observation.
        val candidate = scorer.best(
            index = index,
            recognition = observation.text,
            cursor = stateMachine.normalizedCursor,
            recovery = stateMachine.recoveryActive,
            recoveryStart = stateMachine.recoverySearchStart
        )
        return stateMachine.onObservation(observation, candidate)
    }

    fun onSilence(nowNanos: Long): AlignmentDecision = stateMachine.onSilence(nowNanos)

    fun onConfirmedSilence(nowNanos: Long): AlignmentDecision =
        stateMachine.onConfirmedSilence(nowNanos)

    fun manualAnchor(segmentIndex: Int, nowNanos: Long): AlignmentDecision =
        stateMachine.manualAnchor(segmentIndex, nowNanos)

    fun resetTransientEvidence() {
        stateMachine.resetTransientEvidence()
    }
}
