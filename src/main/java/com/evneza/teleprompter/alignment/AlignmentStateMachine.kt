/*
 * Tracks a reader's position through an indexed script by turning each recognition result into an
 * AlignmentDecision. Voiced observations go through onObservation, which drops low scores, clamps
 * forward skips to the next unseen segment and rejects backward segment jumps. A candidate then
 * either advances the cursor inside the stable segment or builds confirmations in a pending record
 * before a segment change is committed. The silence entry points and manualAnchor update the same
 * shared fields: stable segment, original offset, normalized cursor, state and recovery flags.
 * Recovery mode turns on only after scores stay unreliable for LOST_AFTER_NANOS; it then lifts the
 * sequential clamp but demands anchor evidence.
 */
package com.evneza.teleprompter.alignment

import kotlin.math.abs

/**
 * Not synchronized, so every entry point mutates shared fields and calls must come from one thread
 * or be serialized by the caller.
 */
class AlignmentStateMachine(
    private val index: ScriptIndex,
) {
    var currentState = TrackingState.TRACKING
        private set
    /**
     * Committed segment, set from segment.index on commits but looked up as a list position in
     * recoverySearchStart; it defaults to 0 when the script has no segments.
     */
    private var lastStableSegment = index.segments.firstOrNull()?.index ?: 0
    /**
     * Original-text offset reported in every decision; it is derived from normalizedCursor through
     * originalOffsetForCursor on each commit.
     */
    private var lastStableOffset = index.segments.firstOrNull()?.originalStart ?: 0
    /**
     * Exclusive end, in normalized text, of the matched text; ordinary tracking only moves it
     * forward, while backward recovery and manualAnchor may move it back.
     */
    var normalizedCursor = index.segments.firstOrNull()?.normalizedStart ?: 0
        private set
    /**
     * Kept so that onSilence and onConfirmedSilence can default to it and manualAnchor can stamp
     * its decision with the latest audio position.
     */
    private var lastRecognizedThroughAudioNanos = 0L
    /**
     * Null until the first voiced observation or manual anchor; while it is null, onSilence never
     * switches to SILENT.
     */
    private var lastVoiceAtNanos: Long? = null
    private var nextDecisionId = 1L
    /**
     * Start of the current run of unreliable scores; cleared by any commit, by on-segment tracking
     * and by manualAnchor.
     */
    private var lowScoreSinceNanos: Long? = null
    /**
     * Set only by updateRecoveryEligibility; once true it lifts the next-segment clamp and routes
     * candidates through the recovery checks until a commit clears it.
     */
    var recoveryActive = false
        private set
    /**
     * Confirmations gathered toward a forward segment change; only one target segment is tracked
     * at a time.
     */
    private var pendingSegmentChange: PendingSegmentChange? = null
    /**
     * Confirmations gathered toward moving the cursor back inside the stable segment during
     * recovery.
     */
    private var pendingBackwardRecovery: PendingBackwardRecovery? = null

    /**
     * Falls back to the cursor when lastStableSegment is not a valid list position.
     */
    val recoverySearchStart: Int
        get() = index.segments.getOrNull(lastStableSegment)?.normalizedStart ?: normalizedCursor

    /**
     * Runs the branches in a fixed order: silence, score floor, backward rejection, recovery on
     * the stable segment, recovery ahead, on-segment tracking, then the pending-confirmation path.
     * The first branch that matches returns, and each one sets currentState before building the
     * decision.
     */
    fun onObservation(
        observation: RecognitionObservation,
        candidate: ScoredCandidate?,
    ): AlignmentDecision {
        // Recorded before the silence branch, so a later onSilence call without arguments reuses
        // this audio position.
        lastRecognizedThroughAudioNanos = observation.recognizedThroughAudioNanos
        if (!observation.voiceActive) {
            return onSilence(observation.emittedAtNanos, observation.recognizedThroughAudioNanos)
        }
        val now = observation.emittedAtNanos
        // Pending records expire 2 s after their first sighting, so a target first seen at t=0 and
        // seen again at t=2.1 s starts over from one confirmation; expiry runs only on voiced
        // observations.
        pendingSegmentChange = pendingSegmentChange?.takeIf {
            now - it.firstSeenAtNanos <= PENDING_CHANGE_EXPIRY_NANOS
        }
        pendingBackwardRecovery = pendingBackwardRecovery?.takeIf {
            now - it.firstSeenAtNanos <= PENDING_CHANGE_EXPIRY_NANOS
        }
        // Refreshed before scoring, so even a rejected voiced observation restarts the silence
        // grace period.
        lastVoiceAtNanos = observation.emittedAtNanos
        // A missing candidate counts as score 0.0, which always falls into the low-score branch.
        val score = candidate?.score ?: 0.0

        // Below 0.72 nothing is committed; for example 0.60 gives "uncertain-score" and 0.40 gives
        // "low-score". markUnreliable starts or continues the unreliable streak that can lead to
        // LOST.
        if (candidate == null || score < TRACKING_SCORE_THRESHOLD) {
            pendingSegmentChange = null
            pendingBackwardRecovery = null
            currentState = markUnreliable(now)
            return hold(
                observation = observation,
                score = score,
                reason = if (candidate == null || score < LOST_SCORE_THRESHOLD) "low-score" else "uncertain-score",
                candidateSegmentIndex = candidate?.segmentIndex,
            )
        }

        // Local copy so the null check and the segment comparison read one consistent value.
        val pendingSnapshot = pendingSegmentChange
        // The clamp is skipped during recovery, in LOST, or when a pending change for this same
        // segment was itself created while the clamp was skipped.
        val trustPendingNonSequentialRecovery =
            recoveryActive || currentState == TrackingState.LOST ||
                (pendingSnapshot?.allowsNonSequentialRecovery == true &&
                    pendingSnapshot.segmentIndex == candidate.segmentIndex)
        // Must run before the backward check, because clamping can swap the candidate for the next
        // unseen segment.
        val constrainedCandidate = constrainToNextUnseenSegment(
            candidate = candidate,
            allowsNonSequentialRecovery = trustPendingNonSequentialRecovery,
        )
        // Earlier segments are refused even during recovery, and the state drops to UNCERTAIN even
        // if it was LOST; the unreliable streak is left running.
        if (constrainedCandidate.segmentIndex < lastStableSegment) {
            pendingSegmentChange = null
            pendingBackwardRecovery = null
            currentState = TrackingState.UNCERTAIN
            return hold(
                observation = observation,
                score = score,
                reason = "rejected-backward-jump",
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }

        // In recovery, a match on the stable segment either moves the cursor back, when the
        // candidate ends before it, or moves forward through the usual forward-only commit.
        if (recoveryActive && constrainedCandidate.segmentIndex == lastStableSegment) {
            if (constrainedCandidate.normalizedEndExclusive < normalizedCursor) {
                // Backward moves need 0.82 instead of the 0.78 used for forward recovery, plus the
                // same length and rare-anchor floors.
                if (!isUsableBackwardRecovery(constrainedCandidate)) {
                    pendingSegmentChange = null
                    pendingBackwardRecovery = null
                    currentState = TrackingState.LOST
                    return hold(
                        observation = observation,
                        score = score,
                        reason = "recovery-score-too-low",
                        candidateSegmentIndex = constrainedCandidate.segmentIndex,
                    )
                }
                // Returns a hold until two nearby backward matches at least 120 ms apart are seen.
                return confirmBackwardRecovery(observation, constrainedCandidate)
            }
            // A forward or equal match on the stable segment ends any backward attempt in
            // progress.
            pendingBackwardRecovery = null
            if (!isUsableRecovery(constrainedCandidate)) {
                pendingSegmentChange = null
                currentState = TrackingState.LOST
                return hold(
                    observation = observation,
                    score = score,
                    reason = "recovery-score-too-low",
                    candidateSegmentIndex = constrainedCandidate.segmentIndex,
                )
            }
            // A usable match on the stable segment ends recovery at once, without confirmations.
            pendingSegmentChange = null
            recoveryActive = false
            lowScoreSinceNanos = null
            currentState = TrackingState.TRACKING
            val committedAdvance = commitWithinStableSegment(constrainedCandidate)
            return decision(
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                decidedAtNanos = now,
                score = score,
                committed = committedAdvance,
                decisionReason = "recovery-current-segment",
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }

        // In recovery, a later segment commits at once only with strong evidence; otherwise it
        // needs confirmations.
        if (recoveryActive && constrainedCandidate.segmentIndex > lastStableSegment) {
            pendingBackwardRecovery = null
            if (!isUsableRecovery(constrainedCandidate)) {
                pendingSegmentChange = null
                currentState = TrackingState.LOST
                return hold(
                    observation = observation,
                    score = score,
                    reason = "recovery-score-too-low",
                    candidateSegmentIndex = constrainedCandidate.segmentIndex,
                )
            }
            // Strong means score at least 0.86, evidence length at least 8 and unique-anchor score
            // at least 0.75.
            if (isStrongRecovery(constrainedCandidate)) {
                pendingSegmentChange = null
                recoveryActive = false
                lowScoreSinceNanos = null
                currentState = TrackingState.TRACKING
                val committedRecovery = commitSegmentChange(constrainedCandidate)
                return decision(
                    recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                    decidedAtNanos = now,
                    score = score,
                    committed = committedRecovery,
                    decisionReason = "recovery-strong-confirmed",
                    candidateSegmentIndex = constrainedCandidate.segmentIndex,
                )
            }
            // Only usable-but-not-strong candidates reach this call.
            return confirmOrdinaryRecovery(observation, constrainedCandidate)
        }

        // Outside recovery, any match on the stable segment counts as reliable tracking and clears
        // the unreliable streak.
        if (constrainedCandidate.segmentIndex == lastStableSegment) {
            pendingSegmentChange = null
            pendingBackwardRecovery = null
            lowScoreSinceNanos = null
            recoveryActive = false
            currentState = TrackingState.TRACKING
            // The commit never moves the cursor back, so a candidate ending before the cursor
            // yields "tracking-hold".
            val committedAdvance = commitWithinStableSegment(constrainedCandidate)
            return decision(
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                decidedAtNanos = now,
                score = score,
                committed = committedAdvance,
                decisionReason = if (committedAdvance) "tracking-advance" else "tracking-hold",
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }

        // The candidate here is always ahead of the stable segment; only the immediately next
        // segment gets the graded thresholds.
        val candidateIsAdjacentNextSegment = constrainedCandidate.segmentIndex == lastStableSegment + 1
        pendingBackwardRecovery = null
        // For example, a score of 0.80 passes for the next segment (0.76) but fails for a farther
        // one (0.82).
        val requiredScore = if (candidateIsAdjacentNextSegment) {
            ADJACENT_BORDERLINE_THRESHOLD
        } else {
            SEGMENT_CHANGE_SCORE_THRESHOLD
        }
        // A failed score drops any pending change, so confirmations must come from consecutive
        // qualifying observations.
        if (score < requiredScore) {
            pendingSegmentChange = null
            currentState = TrackingState.UNCERTAIN
            return hold(
                observation = observation,
                score = score,
                reason = if (candidateIsAdjacentNextSegment) "adjacent-score-too-low" else "far-change-score-too-low",
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }

        val pending = pendingSegmentChange
        // A new or different target restarts the count at one and restarts the elapsed-time
        // window.
        if (pending == null || pending.segmentIndex != constrainedCandidate.segmentIndex) {
            pendingSegmentChange = PendingSegmentChange(
                segmentIndex = constrainedCandidate.segmentIndex,
                firstSeenAtNanos = now,
                confirmations = 1,
                sawStrongEvidence = score >= SEGMENT_CHANGE_SCORE_THRESHOLD,
                sawModerateEvidence = score >= ADJACENT_MODERATE_THRESHOLD,
                allowsNonSequentialRecovery = trustPendingNonSequentialRecovery,
            )
            currentState = TrackingState.UNCERTAIN

            return hold(
                observation = observation,
                score = score,
                reason = pendingReason(
                    isAdjacentNextSegment = candidateIsAdjacentNextSegment,
                    sawStrongEvidence = score >= SEGMENT_CHANGE_SCORE_THRESHOLD,
                    sawModerateEvidence = score >= ADJACENT_MODERATE_THRESHOLD,
                ),
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }
        // Evidence flags are sticky: one strong or moderate score keeps that tier for the rest of
        // this pending change.
        val updatedPending = pending.copy(
            confirmations = pending.confirmations + 1,
            sawStrongEvidence = pending.sawStrongEvidence ||
                score >= SEGMENT_CHANGE_SCORE_THRESHOLD,
            sawModerateEvidence = pending.sawModerateEvidence ||
                score >= ADJACENT_MODERATE_THRESHOLD,
        )
        pendingSegmentChange = updatedPending
        // For example, next-segment scores 0.77, 0.79, 0.80 at 0, 100 and 250 ms: the second sets
        // moderate evidence, the third reaches 3 confirmations after 250 ms of the 240 ms needed,
        // and the change commits.
        val requiredConfirmations = when {
            !candidateIsAdjacentNextSegment -> RECOVERY_CONFIRMATIONS
            updatedPending.sawStrongEvidence -> STRONG_CONFIRMATIONS
            updatedPending.sawModerateEvidence -> MODERATE_CONFIRMATIONS
            else -> BORDERLINE_CONFIRMATIONS
        }
        val requiredElapsedNanos = when {
            !candidateIsAdjacentNextSegment -> RECOVERY_CONFIRMATION_NANOS
            updatedPending.sawStrongEvidence -> STRONG_CONFIRMATION_NANOS
            updatedPending.sawModerateEvidence -> MODERATE_CONFIRMATION_NANOS
            else -> BORDERLINE_CONFIRMATION_NANOS
        }
        // Both the count and the time since the first sighting must be met, so a fast burst of
        // observations cannot commit early.
        if (updatedPending.confirmations >= requiredConfirmations &&
            now - updatedPending.firstSeenAtNanos >= requiredElapsedNanos
        ) {
            pendingSegmentChange = null
            lowScoreSinceNanos = null
            recoveryActive = false
            currentState = TrackingState.TRACKING
            // The cursor jumps to the candidate's end, and the committed segment becomes the
            // candidate's.
            val committedChange = commitSegmentChange(constrainedCandidate)
            return decision(
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                decidedAtNanos = now,
                score = score,
                committed = committedChange,
                decisionReason = if (candidateIsAdjacentNextSegment) {
                    "adjacent-confirmed"
                } else {
                    "segment-change-confirmed"
                },
                candidateSegmentIndex = constrainedCandidate.segmentIndex,
            )
        }

        currentState = TrackingState.UNCERTAIN
        return hold(
            observation = observation,
            score = score,
            reason = pendingReason(
                isAdjacentNextSegment = candidateIsAdjacentNextSegment,
                sawStrongEvidence = updatedPending.sawStrongEvidence,
                sawModerateEvidence = updatedPending.sawModerateEvidence,
            ),
            candidateSegmentIndex = constrainedCandidate.segmentIndex,
        )
    }

    /**
     * Clears pending evidence and recovery but keeps the committed position and the decision id
     * counter; with lastVoiceAtNanos cleared, silence cannot become SILENT until voice is seen
     * again.
     */
    fun resetTransientEvidence() {
        pendingSegmentChange = null
        pendingBackwardRecovery = null
        lowScoreSinceNanos = null
        recoveryActive = false
        lastVoiceAtNanos = null
        currentState = TrackingState.TRACKING
    }

    /**
     * Pending records are left untouched here; they can only expire on the next voiced
     * observation.
     */
    fun onSilence(
        nowNanos: Long,
        recognizedThroughAudioNanos: Long = lastRecognizedThroughAudioNanos,
    ): AlignmentDecision {
        lastRecognizedThroughAudioNanos = recognizedThroughAudioNanos
        // Lets a streak of low scores ripen into recovery even while no voice arrives.
        updateRecoveryEligibility(nowNanos)
        val silentForNanos = lastVoiceAtNanos?.let { nowNanos - it }
        // For example, with the last voice at 1.0 s, a call at 1.2 s keeps the current state as
        // "silence-grace-period", and a call at 1.4 s switches to SILENT.
        if (silentForNanos != null && silentForNanos >= SILENT_AFTER_NANOS) {
            currentState = TrackingState.SILENT
        }
        return decision(
            recognizedThroughAudioNanos = recognizedThroughAudioNanos,
            decidedAtNanos = nowNanos,
            score = 0.0,
            committed = false,
            decisionReason = if (currentState == TrackingState.SILENT) "silence" else "silence-grace-period",
        )
    }

    /**
     * Goes to SILENT at once, with no grace period, yet still checks recovery eligibility.
     */
    fun onConfirmedSilence(
        nowNanos: Long,
        recognizedThroughAudioNanos: Long = lastRecognizedThroughAudioNanos,
    ): AlignmentDecision {
        lastRecognizedThroughAudioNanos = recognizedThroughAudioNanos
        updateRecoveryEligibility(nowNanos)
        currentState = TrackingState.SILENT
        return decision(
            recognizedThroughAudioNanos = recognizedThroughAudioNanos,
            decidedAtNanos = nowNanos,
            score = 0.0,
            committed = false,
            decisionReason = "activity-gate-silence",
        )
    }

    /**
     * Throws for an index outside the segment list; otherwise moves to the segment's start, not
     * its end, and clears all recovery and pending state.
     */
    fun manualAnchor(segmentIndex: Int, nowNanos: Long): AlignmentDecision {
        val segment = index.segments.getOrNull(segmentIndex)
            ?: throw IllegalArgumentException("Unknown segment index: $segmentIndex")
        lastStableSegment = segment.index
        lastStableOffset = segment.originalStart
        normalizedCursor = segment.normalizedStart
        currentState = TrackingState.TRACKING
        lowScoreSinceNanos = null
        recoveryActive = false
        pendingSegmentChange = null
        pendingBackwardRecovery = null
        // Counting the anchor as voice starts a fresh silence grace period.
        lastVoiceAtNanos = nowNanos
        // Always reported as committed with score 1.0, even when the position does not change.
        return decision(
            recognizedThroughAudioNanos = lastRecognizedThroughAudioNanos,
            decidedAtNanos = nowNanos,
            score = 1.0,
            committed = true,
            decisionReason = "manual-anchor",
        )
    }

    /**
     * Forward-only commit: for example, with the cursor at 40 and a candidate ending at 35 the
     * cursor stays at 40, yet it can still report an advance if the offset mapped from 40 exceeds
     * the stored offset.
     */
    private fun commitWithinStableSegment(candidate: ScoredCandidate): Boolean {
        val previousCursor = normalizedCursor
        val previousOffset = lastStableOffset
        val nextCursor = maxOf(normalizedCursor, candidate.normalizedEndExclusive)
        val candidateOriginalEndOffset = originalOffsetForCursor(nextCursor)
        val advanced = nextCursor > previousCursor ||
            candidateOriginalEndOffset > previousOffset
        normalizedCursor = nextCursor
        lastStableOffset = maxOf(lastStableOffset, candidateOriginalEndOffset)
        return advanced
    }

    /**
     * Sets the cursor to the candidate's end even when that is earlier, and reports whether the
     * cursor or the offset changed.
     */
    private fun commitBackwardWithinStableSegment(candidate: ScoredCandidate): Boolean {
        val previousCursor = normalizedCursor
        val previousOffset = lastStableOffset
        normalizedCursor = candidate.normalizedEndExclusive
        lastStableOffset = originalOffsetForCursor(normalizedCursor)
        return previousCursor != normalizedCursor ||
            previousOffset != lastStableOffset
    }

    /**
     * Turns a jump past the next segment into a match on that segment when the candidate still
     * starts inside it.
     */
    private fun constrainToNextUnseenSegment(
        candidate: ScoredCandidate,
        allowsNonSequentialRecovery: Boolean,
    ): ScoredCandidate {
        val currentSegmentIndex = lastStableSegment
        // Candidates on the current, earlier or next segment pass unchanged, as does any candidate
        // once the clamp is lifted.
        if (allowsNonSequentialRecovery ||
            candidate.segmentIndex <= currentSegmentIndex + 1
        ) {
            return candidate
        }

        // With no next segment there is nothing to clamp to.
        val nextUnseenSegment = index.segments.getOrNull(currentSegmentIndex + 1)
            ?: return candidate
        // A candidate that starts at or after the next segment's end is passed through as a real
        // skip.
        if (candidate.normalizedStart >= nextUnseenSegment.normalizedEndExclusive) {
            return candidate
        }

        // A candidate that starts inside the next unseen segment but reaches further
        // is clamped to that segment instead of skipping it.
        return candidate.copy(
            normalizedStart = nextUnseenSegment.normalizedStart,
            normalizedEndExclusive = nextUnseenSegment.normalizedEndExclusive,
            segmentIndex = nextUnseenSegment.index,
        )
    }

    /**
     * Replaces the cursor rather than taking the maximum, and reports a change when the segment or
     * the offset moved.
     */
    private fun commitSegmentChange(candidate: ScoredCandidate): Boolean {
        val previousSegment = lastStableSegment
        val previousOffset = lastStableOffset
        lastStableSegment = candidate.segmentIndex
        normalizedCursor = candidate.normalizedEndExclusive
        lastStableOffset = originalOffsetForCursor(normalizedCursor)
        return previousSegment != lastStableSegment ||
            previousOffset != lastStableOffset
    }

    /**
     * The cursor is exclusive, so the last matched character is cursor - 1; cursor 10 maps through
     * entry 9, and cursor 0 is clamped to entry 0.
     */
    private fun originalOffsetForCursor(cursor: Int): Int {
        if (index.normalizedToOriginal.isEmpty()) return 0
        val normalizedOffset = (cursor - 1).coerceIn(index.normalizedToOriginal.indices)
        return index.normalizedToOriginal[normalizedOffset]
    }

    /** Enables recovery once scores have stayed unreliable for LOST_AFTER_NANOS. */
    private fun updateRecoveryEligibility(nowNanos: Long) {
        // Does nothing without an unreliable streak and never switches recovery off; only commits
        // and resets do that.
        val start = lowScoreSinceNanos ?: return
        if (nowNanos - start >= LOST_AFTER_NANOS) {
            recoveryActive = true
        }
    }

    /**
     * Keeps the earliest start of the streak; for example, a first low score at 1.0 s yields
     * UNCERTAIN until a low score or silence call at 1.9 s or later returns LOST.
     */
    private fun markUnreliable(nowNanos: Long): TrackingState {
        lowScoreSinceNanos = lowScoreSinceNanos ?: nowNanos
        updateRecoveryEligibility(nowNanos)
        return if (recoveryActive) TrackingState.LOST else TrackingState.UNCERTAIN
    }

    /**
     * All three strong limits must hold together.
     */
    private fun isStrongRecovery(candidate: ScoredCandidate): Boolean =
        candidate.score >= STRONG_RECOVERY_SCORE &&
            candidate.recognitionEvidenceLength >= STRONG_RECOVERY_LENGTH &&
            candidate.uniqueAnchorScore >= STRONG_RECOVERY_UNIQUE_ANCHOR_SCORE

    /**
     * Usable forward recovery: score at least 0.78, evidence length at least 6 and rare-anchor
     * score at least 0.50.
     */
    private fun isUsableRecovery(candidate: ScoredCandidate): Boolean =
        candidate.score >= RECOVERY_SCORE_THRESHOLD &&
            candidate.recognitionEvidenceLength >= MIN_RECOVERY_LENGTH &&
            candidate.rareAnchorScore >= RECOVERY_ANCHOR_SCORE

    private fun isUsableBackwardRecovery(candidate: ScoredCandidate): Boolean =
        candidate.score >= BACKWARD_RECOVERY_SCORE_THRESHOLD &&
            candidate.recognitionEvidenceLength >= MIN_RECOVERY_LENGTH &&
            candidate.rareAnchorScore >= RECOVERY_ANCHOR_SCORE

    /**
     * Groups backward matches whose ends lie within 8 normalized characters of the first one's
     * end; ends 100 then 106 add a confirmation, while 100 then 110 start a new record.
     */
    private fun confirmBackwardRecovery(
        observation: RecognitionObservation,
        candidate: ScoredCandidate,
    ): AlignmentDecision {
        // A backward attempt cancels any forward segment change in progress.
        pendingSegmentChange = null
        val now = observation.emittedAtNanos
        val existing = pendingBackwardRecovery
            ?.takeIf {
                abs(it.normalizedEndExclusive - candidate.normalizedEndExclusive) <=
                    BACKWARD_RECOVERY_MAX_END_DRIFT
            }
        // The copy keeps the first end and first-seen time, so drift is always measured against
        // the first sighting.
        val updated = existing?.copy(confirmations = existing.confirmations + 1)
            ?: PendingBackwardRecovery(
                normalizedEndExclusive = candidate.normalizedEndExclusive,
                firstSeenAtNanos = now,
                confirmations = 1,
            )
        pendingBackwardRecovery = updated
        // Needs 2 confirmations spanning at least 120 ms; the cursor then moves to the latest
        // candidate's end.
        if (updated.confirmations >= RECOVERY_CONFIRMATIONS &&
            now - updated.firstSeenAtNanos >= RECOVERY_CONFIRMATION_NANOS
        ) {
            pendingBackwardRecovery = null
            recoveryActive = false
            lowScoreSinceNanos = null
            currentState = TrackingState.TRACKING
            val committed = commitBackwardWithinStableSegment(candidate)
            return decision(
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                decidedAtNanos = now,
                score = candidate.score,
                committed = committed,
                decisionReason = "recovery-current-segment-backward",
                candidateSegmentIndex = candidate.segmentIndex,
            )
        }

        // The state stays LOST while the backward move is unconfirmed.
        currentState = TrackingState.LOST
        return hold(
            observation = observation,
            score = candidate.score,
            reason = "recovery-current-segment-backward-pending",
            candidateSegmentIndex = candidate.segmentIndex,
        )
    }

    /** Confirms a usable but not strong recovery over repeated observations. */
    private fun confirmOrdinaryRecovery(
        observation: RecognitionObservation,
        candidate: ScoredCandidate,
    ): AlignmentDecision {
        // Confirmation uses the observation time rather than silence calls, so only voiced
        // sightings count.
        val now = observation.emittedAtNanos
        val pending = pendingSegmentChange
        // A new target starts with allowsNonSequentialRecovery set, so its later sightings skip
        // the clamp even outside recovery.
        if (pending == null || pending.segmentIndex != candidate.segmentIndex) {
            pendingSegmentChange = PendingSegmentChange(
                segmentIndex = candidate.segmentIndex,
                firstSeenAtNanos = now,
                confirmations = 1,
                sawStrongEvidence = false,
                sawModerateEvidence = true,
                allowsNonSequentialRecovery = true,
            )
            currentState = TrackingState.UNCERTAIN
            return hold(
                observation = observation,
                score = candidate.score,
                reason = "recovery-pending",
                candidateSegmentIndex = candidate.segmentIndex,
            )
        }

        val updated = pending.copy(confirmations = pending.confirmations + 1)
        pendingSegmentChange = updated
        // Same rule as other far changes: 2 confirmations spanning at least 120 ms.
        if (updated.confirmations >= RECOVERY_CONFIRMATIONS &&
            now - updated.firstSeenAtNanos >= RECOVERY_CONFIRMATION_NANOS
        ) {
            pendingSegmentChange = null
            recoveryActive = false
            lowScoreSinceNanos = null
            currentState = TrackingState.TRACKING
            val committed = commitSegmentChange(candidate)
            return decision(
                recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
                decidedAtNanos = now,
                score = candidate.score,
                committed = committed,
                decisionReason = "recovery-confirmed",
                candidateSegmentIndex = candidate.segmentIndex,
            )
        }

        // Usable recovery evidence lowers the state to UNCERTAIN rather than LOST while
        // confirmations build up.
        currentState = TrackingState.UNCERTAIN
        return hold(
            observation = observation,
            score = candidate.score,
            reason = "recovery-pending",
            candidateSegmentIndex = candidate.segmentIndex,
        )
    }

    /**
     * Reports the unchanged committed position, stamped with the observation's own times.
     */
    private fun hold(
        observation: RecognitionObservation,
        score: Double,
        reason: String,
        candidateSegmentIndex: Int? = null,
    ): AlignmentDecision = decision(
        score = score,
        committed = false,
        recognizedThroughAudioNanos = observation.recognizedThroughAudioNanos,
        decidedAtNanos = observation.emittedAtNanos,
        decisionReason = reason,
        candidateSegmentIndex = candidateSegmentIndex,
    )

    /**
     * Every decision carries the committed segment and offset, not the candidate's, and consumes
     * the next id.
     */
    private fun decision(
        score: Double,
        committed: Boolean,
        recognizedThroughAudioNanos: Long,
        decidedAtNanos: Long,
        decisionReason: String,
        candidateSegmentIndex: Int? = null,
    ): AlignmentDecision =
        AlignmentDecision(
            id = nextDecisionId++,
            state = currentState,
            segmentIndex = lastStableSegment,
            originalOffset = lastStableOffset,
            score = score,
            committed = committed,
            recognizedThroughAudioNanos = recognizedThroughAudioNanos,
            decidedAtNanos = decidedAtNanos,
            reason = decisionReason,
            candidateSegmentIndex = candidateSegmentIndex,
        )

    /**
     * Labels which confirmation tier is in force, in the same order the tiers are chosen in
     * onObservation.
     */
    private fun pendingReason(
        isAdjacentNextSegment: Boolean,
        sawStrongEvidence: Boolean,
        sawModerateEvidence: Boolean,
    ): String = when {
        !isAdjacentNextSegment -> "segment-change-pending"
        sawStrongEvidence -> "adjacent-strong-pending"
        sawModerateEvidence -> "adjacent-moderate-pending"
        else -> "adjacent-borderline-pending"
    }

    /**
     * Evidence for one forward target segment; confirmations and first-seen time decide when it
     * commits.
     */
    private data class PendingSegmentChange(
        val segmentIndex: Int,
        val firstSeenAtNanos: Long,
        val confirmations: Int,
        val sawStrongEvidence: Boolean,
        val sawModerateEvidence: Boolean,
        /** Lets later observations of this segment bypass the next-unseen-segment clamp. */
        val allowsNonSequentialRecovery: Boolean,
    )

    /**
     * Only the end position is stored, so matches are grouped by where they end.
     */
    private data class PendingBackwardRecovery(
        val normalizedEndExclusive: Int,
        val firstSeenAtNanos: Long,
        val confirmations: Int,
    )

    /**
     * Scores are compared directly with these values, and durations are in nanoseconds, so
     * 900_000_000L is 0.9 s.
     */
    private companion object {
        /**
         * Minimum score for any voiced candidate to be considered at all.
         */
        const val TRACKING_SCORE_THRESHOLD = 0.72

        const val ADJACENT_MODERATE_THRESHOLD = 0.78
        const val SEGMENT_CHANGE_SCORE_THRESHOLD = 0.82
        const val BACKWARD_RECOVERY_SCORE_THRESHOLD = 0.82
        /**
         * Measured in normalized characters between candidate ends.
         */
        const val BACKWARD_RECOVERY_MAX_END_DRIFT = 8
        const val BORDERLINE_CONFIRMATIONS = 4
        const val BORDERLINE_CONFIRMATION_NANOS = 900_000_000L
        const val MODERATE_CONFIRMATIONS = 3
        const val MODERATE_CONFIRMATION_NANOS = 240_000_000L
        const val RECOVERY_CONFIRMATIONS = 2
        const val RECOVERY_CONFIRMATION_NANOS = 120_000_000L
        const val STRONG_CONFIRMATIONS = 2
        const val STRONG_CONFIRMATION_NANOS = 120_000_000L
        const val RECOVERY_SCORE_THRESHOLD = 0.78
        const val STRONG_RECOVERY_SCORE = 0.86
        const val MIN_RECOVERY_LENGTH = 6
        const val STRONG_RECOVERY_LENGTH = 8
        const val RECOVERY_ANCHOR_SCORE = 0.50
        const val STRONG_RECOVERY_UNIQUE_ANCHOR_SCORE = 0.75
        const val LOST_AFTER_NANOS = 900_000_000L
        const val SILENT_AFTER_NANOS = 350_000_000L
        /**
         * Only chooses between the two hold reasons; it does not change the state.
         */
        const val LOST_SCORE_THRESHOLD = 0.45
        const val ADJACENT_BORDERLINE_THRESHOLD = 0.76
        /**
         * Applies to both pending records, measured from their first sighting.
         */
        const val PENDING_CHANGE_EXPIRY_NANOS = 2_000_000_000L
    }
}
