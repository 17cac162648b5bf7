/*
 * Finds where a piece of recognized speech sits in an indexed script. `best` normalizes the
 * recognized text into characters and per-character pinyin and picks which trailing lengths of it
 * to try. For each length, `bestForWindow` gathers candidate start positions inside a search
 * window, then scores every candidate end by character and pinyin prefix ratios, anchor n-gram
 * hits and nearness to the cursor. Recovery mode searches from `recoveryStart` to the script end
 * and ignores the cursor's position. Ordinary mode may fall back to a shorter, segment-local
 * suffix when the main match is weak. The only stored state is the normalizer, so results depend
 * only on the arguments.
 */
package com.evneza.teleprompter.alignment

class CandidateScorer(
    phoneticEncoder: PhoneticEncoder = TinyPinyinEncoder()
) {
    /**
     * Gives recognition pinyin as strings that are compared with `index.pinyin` entries by plain
     * equality.
     */
    private val normalizer = ScriptNormalizer(phoneticEncoder)

    /**
     * Returns an inclusive range of allowed start positions that can include `scriptLength`
     * itself, which callers skip. Example: length 1000 and cursor 50 gives 0..450, cursor 900
     * gives 820..1000, and recovery with `recoveryStart` 300 gives 300..1000.
     */
    fun searchBounds(
        scriptLength: Int,
        cursor: Int,
        recovery: Boolean,
        recoveryStart: Int = cursor
    ): IntRange {
        // A negative length counts as an empty script, giving 0..0.
        val safeLength = scriptLength.coerceAtLeast(0)
        val clampedCursor = cursor.coerceIn(0, safeLength)
        if (recovery) {
            return recoveryStart.coerceIn(0, safeLength)..safeLength
        }
        return (clampedCursor - BACKWARD_WINDOW).coerceAtLeast(0)..
            (clampedCursor + FORWARD_WINDOW).coerceAtMost(safeLength)
    }

    /**
     * Returns null when the index or the normalized recognition is empty, or when no start
     * position yields a candidate.
     */
    fun best(
        index: ScriptIndex,
        recognition: String,
        cursor: Int,
        recovery: Boolean = false,
        recoveryStart: Int = cursor
    ): ScoredCandidate? {
        if (index.normalized.isEmpty()) return null
        val normalizedRecognition = normalizer.normalizeForMatch(recognition)
        if (normalizedRecognition.chars.isEmpty()) return null

        // Recovery tries several trailing lengths. Ordinary mode tries only the last 32 characters
        // at most, so a 50-character recognition is matched by its final 32.
        val suffixLengths = if (recovery) {
            recoverySuffixLengths(normalizedRecognition.chars.length)
        } else {
            intArrayOf(normalizedRecognition.chars.length.coerceAtMost(MAX_RECOGNITION_LENGTH))
        }
        val primary = suffixLengths.asSequence()
            .mapNotNull { length ->
                bestForWindow(
                    index = index,
                    recognitionChars = normalizedRecognition.chars.takeLast(length),
                    recognitionPinyin = normalizedRecognition.pinyin.takeLast(length),
                    cursor = cursor,
                    recovery = recovery,
                    recoveryStart = recoveryStart
                )?.copy(recognitionEvidenceLength = length)
            }
            .filter { candidate -> !recovery || candidate.rareAnchorScore > 0.0 }
            .maxWithOrNull(
                compareBy<ScoredCandidate> { it.score }
                    .thenBy { it.uniqueAnchorScore }
                    .thenBy { it.rareAnchorScore }
                    .thenBy { it.recognitionEvidenceLength }
            )
        // Recovery results skip the local fallback below.
        if (recovery) return primary

        // A weak primary match falls back to a shorter suffix that ends within the current or next segment.
        if ((primary?.score ?: 0.0) < RELIABLE_PRIMARY_SCORE) {
            // Uses `cursor - 1` so a cursor sitting exactly at a segment's end counts as the
            // segment just read, not the next one.
            val currentSegment = segmentForPosition(index, (cursor - 1).coerceAtLeast(0))
            if (currentSegment != null) {
                // In the last segment, the fallback is bounded by that segment's own end.
                val nextSegmentEnd = index.segments.getOrNull(currentSegment.index + 1)?.normalizedEndExclusive
                    ?: currentSegment.normalizedEndExclusive
                // Only lengths shorter than the whole recognition are tried, with
                // `requireTerminalMatch`, so the candidate must end on the last recognized pinyin.
                // A 20-character recognition tries 16, 12 and 8. The first accepted candidate
                // returns at once.
                LOCAL_SUFFIX_LENGTHS.asSequence()
                    .filter { it < normalizedRecognition.chars.length }
                    .mapNotNull { length ->
                        bestForWindow(
                            index = index,
                            recognitionChars = normalizedRecognition.chars.takeLast(length),
                            recognitionPinyin = normalizedRecognition.pinyin.takeLast(length),
                            cursor = cursor,
                            recovery = false,
                            recoveryStart = recoveryStart,
                            requireTerminalMatch = true
                        )?.copy(recognitionEvidenceLength = length)
                    }
                    .filter { candidate ->
                        candidate.normalizedStart >= currentSegment.normalizedStart &&
                            candidate.normalizedEndExclusive > cursor &&
                            candidate.normalizedEndExclusive <= nextSegmentEnd &&
                            candidate.score >= LOCAL_SUFFIX_SCORE &&
                            candidate.charScore >= LOCAL_SUFFIX_CHAR_SCORE &&
                            candidate.uniqueAnchorScore >= LOCAL_SUFFIX_ANCHOR_SCORE
                    }
                    .maxWithOrNull(compareBy<ScoredCandidate> { it.score }.thenBy { it.recognitionEvidenceLength })
                    ?.let { return it }
            }
        }
        return primary
    }

    /**
     * For each start, computes the anchor and position scores once, then takes the prefix ratios
     * over the longest allowed span. Each allowed end reuses them by index `end - start`, and the
     * best candidate is kept with `isBetter`.
     */
    private fun bestForWindow(
        index: ScriptIndex,
        recognitionChars: String,
        recognitionPinyin: List<String>,
        cursor: Int,
        recovery: Boolean,
        recoveryStart: Int,
        requireTerminalMatch: Boolean = false
    ): ScoredCandidate? {
        // Splits characters into one-character strings so that characters and pinyin can both go
        // through `lcsPrefixRatios`.
        val recognitionCharTokens = recognitionChars.map { it.toString() }
        val bounds = searchBounds(index.normalized.length, cursor, recovery, recoveryStart)
        val starts = if (recovery) {
            recoveryCandidateStarts(index, recognitionChars, bounds, includeRepeatedAnchors = true)
        } else {
            ordinaryCandidateStarts(
                index = index,
                recognitionChars = recognitionChars,
                recognitionPinyin = recognitionPinyin,
                cursor = cursor,
                bounds = bounds
            )
        }
        if (starts.isEmpty()) return null
        // Candidate spans run from 4 characters shorter to 6 longer than the recognition, with at
        // least 1. A 10-character recognition allows lengths 6..16, and a 3-character one allows
        // 1..9.
        val minLength = (recognitionChars.length - SHORTER_VARIANCE).coerceAtLeast(1)
        val maxLength = recognitionChars.length + LONGER_VARIANCE
        val currentSegment = segmentForPosition(index, cursor)
        val currentSegmentStart = currentSegment?.normalizedStart ?: 0

        var best: ScoredCandidate? = null

        for (start in starts) {
            // Skips starts taken from the set that fall outside the window, and the start equal to
            // the script length that the bounds allow.
            if (start !in bounds || start >= index.normalized.length) continue
            // Recovery lets any indexed n-gram count as the unique anchor, while ordinary mode
            // counts only rare ones.
            val anchorScore = anchorScore(
                positionsByAnchor = if (recovery) index.ngramPositions else index.rareNgramPositions,
                recognitionChars = recognitionChars,
                candidateStart = start
            )
            val rareAnchorScore = anchorScore(
                positionsByAnchor = index.rareNgramPositions,
                recognitionChars = recognitionChars,
                candidateStart = start
            )
            // Recovery treats all starts as equally placed, since the cursor is not trusted there.
            val candidatePositionScore = if (recovery) {
                1.0
            } else {
                positionScore(start, cursor, currentSegmentStart, bounds)
            }
            // Near the script end the prefix is cut short, so fewer ends, or only one, get tried.
            val maxPrefixEnd = (start + maxLength).coerceAtMost(index.normalized.length)
            val scriptPrefix = index.normalized.substring(start, maxPrefixEnd).map { it.toString() }
            val prefixCharScores = lcsPrefixRatios(recognitionCharTokens, scriptPrefix)
            val prefixPinyinScores = lcsPrefixRatios(
                recognitionPinyin,
                index.pinyin.subList(start, maxPrefixEnd)
            )

            val minEnd = (start + minLength).coerceAtMost(maxPrefixEnd)
            for (end in minEnd..maxPrefixEnd) {
                // With the terminal rule, an end counts only when the script character just before
                // it has the same pinyin as the last recognized one.
                if (requireTerminalMatch && index.pinyin[end - 1] != recognitionPinyin.last()) continue
                // The lookup is null only when the index has no segments, and then no candidate is
                // produced.
                val segment = segmentForPosition(index, end - 1) ?: continue
                val candidate = ScoredCandidate(
                    normalizedStart = start,
                    normalizedEndExclusive = end,
                    segmentIndex = segment.index,
                    charScore = prefixCharScores[end - start],
                    pinyinScore = prefixPinyinScores[end - start],
                    uniqueAnchorScore = anchorScore,
                    positionScore = candidatePositionScore,
                    rareAnchorScore = rareAnchorScore
                )
                // Ends run in ascending order and `isBetter` is strict, so on a full tie the
                // shorter span stays.
                if (isBetter(candidate, best, cursor)) best = candidate
            }
        }
        return best
    }

    /**
     * Suffix lengths run from the longest down, with duplicates removed. Example: 20 available
     * gives 20, 16, 12, 8, 6. 40 gives 32, 24, 16, 12, 8, 6. Fewer than 6 gives none, so recovery
     * returns null.
     */
    private fun recoverySuffixLengths(available: Int): IntArray {
        if (available < MIN_RECOVERY_EVIDENCE_LENGTH) return intArrayOf()
        val lengths = linkedSetOf(available.coerceAtMost(MAX_RECOGNITION_LENGTH))
        for (length in RECOVERY_SUFFIX_LENGTHS) {
            if (length <= available) lengths.add(length)
        }
        return lengths.toIntArray()
    }

    /**
     * Ranks start positions by votes and merges them with seed starts, returning at most 24 unless
     * the anchor seeds alone exceed that.
     */
    private fun ordinaryCandidateStarts(
        index: ScriptIndex,
        recognitionChars: String,
        recognitionPinyin: List<String>,
        cursor: Int,
        bounds: IntRange
    ): IntArray {
        val end = bounds.last.coerceAtMost(index.normalized.lastIndex)
        if (end < bounds.first) return intArrayOf()
        val scores = IntArray(end - bounds.first + 1)
        // Scanning runs past the last start so that characters late in the recognition can still
        // vote for starts near the window's end.
        val scanEnd = (recognitionChars.length + end + LONGER_VARIANCE).coerceAtMost(index.normalized.lastIndex)
        // Each recognized character votes for the start positions it would align with.
        recognitionChars.forEachIndexed { offset, character ->
            val pinyin = recognitionPinyin[offset]
            for (candidateStart in bounds.first..scanEnd) {
                // A character at recognition offset 3 that matches at script position 103 votes
                // for start 100. An exact character match is worth 2 and a pinyin-only match is
                // worth 1.
                val startIndex = candidateStart - offset
                if (startIndex !in bounds || startIndex > end) continue
                val vote = when {
                    index.normalized[candidateStart] == character -> EXACT_CHAR_VOTE
                    index.pinyin[candidateStart] == pinyin -> PINYIN_VOTE
                    else -> 0
                }
                if (vote > 0) scores[startIndex - bounds.first] += vote
            }
        }
        // Seeds are kept whatever their votes: starts implied by rare anchors, the clamped cursor
        // and the current segment's start.
        val candidates = linkedSetOf<Int>()
        candidates += recoveryCandidateStarts(index, recognitionChars, bounds).asList()
        candidates += cursor.coerceIn(bounds.first, end)
        val currentSegmentStart = segmentForPosition(index, cursor)?.normalizedStart
        if (currentSegmentStart != null && currentSegmentStart in bounds && currentSegmentStart <= end) {
            candidates += currentSegmentStart
        }

        // Holds a fixed 24-slot list sorted by votes, with ties going to the start nearer the
        // cursor. Inserting shifts lower slots down and drops the last one. `Int.MIN_VALUE` lets
        // even zero-vote starts fill empty slots.
        val topStarts = IntArray(MAX_CANDIDATE_STARTS) { -1 }
        val topScores = IntArray(MAX_CANDIDATE_STARTS) { Int.MIN_VALUE }
        for (start in bounds.first..end) {
            if (start in candidates) continue
            val score = scores[start - bounds.first]
            var insertion = -1
            for (slot in topStarts.indices) {
                val occupiedStart = topStarts[slot]
                val occupiedScore = topScores[slot]
                if (score > occupiedScore) {
                    insertion = slot
                    break
                }
                if (score == occupiedScore && occupiedStart >= 0) {
                    val startDistance = kotlin.math.abs(start - cursor)
                    val occupiedDistance = kotlin.math.abs(occupiedStart - cursor)
                    if (startDistance < occupiedDistance) {
                        insertion = slot
                        break
                    }
                }
            }
            if (insertion >= 0) {
                for (slot in topStarts.lastIndex downTo insertion + 1) {
                    topStarts[slot] = topStarts[slot - 1]
                    topScores[slot] = topScores[slot - 1]
                }
                topStarts[insertion] = start
                topScores[insertion] = score
            }
        }
        // Voted starts only fill the room left after the seeds, so seeds always win a place.
        topStarts.forEach { start ->
            if (start >= 0 && candidates.size < MAX_CANDIDATE_STARTS) candidates += start
        }
        return candidates.toIntArray()
    }

    /**
     * Collects rare anchors of sizes 4 down to 2 first. Optionally it then adds common n-grams of
     * sizes 4 and 3 while fewer than 96 starts exist.
     */
    private fun recoveryCandidateStarts(
        index: ScriptIndex,
        recognitionChars: String,
        bounds: IntRange,
        includeRepeatedAnchors: Boolean = false
    ): IntArray {
        val starts = linkedSetOf<Int>()
        collectRecoveryStarts(
            recognitionChars = recognitionChars,
            bounds = bounds,
            index = index,
            starts = starts,
            positionsByAnchor = index.rareNgramPositions,
            minAnchorSize = MIN_ANCHOR_SIZE
        )
        if (includeRepeatedAnchors && starts.size < MAX_RECOVERY_CANDIDATE_STARTS) {
            collectRecoveryStarts(
                recognitionChars = recognitionChars,
                bounds = bounds,
                index = index,
                starts = starts,
                positionsByAnchor = index.ngramPositions,
                minAnchorSize = MIN_REPEATED_RECOVERY_ANCHOR_SIZE
            )
        }
        return starts.toIntArray()
    }

    /**
     * Each occurrence of an anchor implies a start: an anchor at recognition index 5 found at
     * script position 105 gives start 100. Longer anchors are tried first. The 96 cap counts
     * across both passes because they fill the same set.
     */
    private fun collectRecoveryStarts(
        recognitionChars: String,
        bounds: IntRange,
        index: ScriptIndex,
        starts: LinkedHashSet<Int>,
        positionsByAnchor: Map<String, IntArray>,
        minAnchorSize: Int
    ) {
        for (size in MAX_ANCHOR_SIZE downTo minAnchorSize) {
            if (recognitionChars.length < size) continue
            for (recognitionIndex in 0..recognitionChars.length - size) {
                val anchor = recognitionChars.substring(recognitionIndex, recognitionIndex + size)
                val positions = positionsByAnchor[anchor] ?: continue
                for (position in positions) {
                    val candidateStart = position - recognitionIndex
                    if (candidateStart !in bounds || candidateStart >= index.normalized.length) continue
                    starts += candidateStart
                    if (starts.size >= MAX_RECOVERY_CANDIDATE_STARTS) return
                }
            }
        }
    }

    /**
     * Scores by the largest anchor found within 4 positions of where this start predicts it,
     * giving 1.0, 0.75 or 0.5 for sizes 4, 3 and 2. The local fallback's 0.75 threshold therefore
     * requires an anchor of at least 3 characters.
     */
    private fun anchorScore(
        positionsByAnchor: Map<String, IntArray>,
        recognitionChars: String,
        candidateStart: Int
    ): Double {
        for (size in MAX_ANCHOR_SIZE downTo MIN_ANCHOR_SIZE) {
            if (recognitionChars.length < size) continue
            for (recognitionIndex in 0..recognitionChars.length - size) {
                val anchor = recognitionChars.substring(recognitionIndex, recognitionIndex + size)
                val positions = positionsByAnchor[anchor] ?: continue
                val expected = candidateStart + recognitionIndex
                if (positions.any { kotlin.math.abs(it - expected) <= ANCHOR_POSITION_TOLERANCE }) {
                    return size / MAX_ANCHOR_SIZE.toDouble()
                }
            }
        }
        return 0.0
    }

    /**
     * Example with cursor 100 and bounds 20..500. Start 60 scores 1 - 40/80 = 0.5. Start 124 is on
     * the plateau and scores 1.0. Start 300 scores 1 - (200 - 24)/376 ≈ 0.53. Any start before the
     * current segment scores 0.
     */
    private fun positionScore(
        candidateStart: Int,
        cursor: Int,
        currentSegmentStart: Int,
        bounds: IntRange
    ): Double {
        if (candidateStart < currentSegmentStart) return 0.0
        if (candidateStart <= cursor) {
            val behind = cursor - candidateStart
            val maxBehind = (cursor - bounds.first).coerceAtLeast(1)
            return (1.0 - behind / maxBehind.toDouble()).coerceIn(0.0, 1.0)
        }
        val ahead = candidateStart - cursor
        if (ahead <= AHEAD_PLATEAU) return 1.0
        val maxAhead = (bounds.last - cursor - AHEAD_PLATEAU).coerceAtLeast(1)
        return (1.0 - (ahead - AHEAD_PLATEAU) / maxAhead.toDouble()).coerceIn(0.0, 1.0)
    }

    /**
     * Takes the first segment whose end lies past the position. Positions beyond every segment map
     * to the last one, and the result is null only when there are no segments.
     */
    private fun segmentForPosition(index: ScriptIndex, position: Int): ScriptSegment? =
        index.segments.firstOrNull { position < it.normalizedEndExclusive }
            ?: index.segments.lastOrNull()

    /**
     * Ties fall through score, unique anchor, rare anchor and position score, then nearness to the
     * cursor. The kept candidate wins an exact tie.
     */
    private fun isBetter(candidate: ScoredCandidate, current: ScoredCandidate?, cursor: Int): Boolean {
        if (current == null) return true
        return when {
            candidate.score != current.score -> candidate.score > current.score
            candidate.uniqueAnchorScore != current.uniqueAnchorScore ->
                candidate.uniqueAnchorScore > current.uniqueAnchorScore
            candidate.rareAnchorScore != current.rareAnchorScore ->
                candidate.rareAnchorScore > current.rareAnchorScore
            candidate.positionScore != current.positionScore ->
                candidate.positionScore > current.positionScore
            else -> kotlin.math.abs(candidate.normalizedStart - cursor) <
                kotlin.math.abs(current.normalizedStart - cursor)
        }
    }

    /**
     * Windows, lengths and tolerances are counted in normalized characters. Vote weights and score
     * thresholds feed the ranking steps above.
     */
    private companion object {
        const val BACKWARD_WINDOW = 80
        const val FORWARD_WINDOW = 400
        const val MAX_RECOGNITION_LENGTH = 32
        const val MAX_CANDIDATE_STARTS = 24
        const val MIN_ANCHOR_SIZE = 2
        const val MAX_ANCHOR_SIZE = 4
        const val MIN_REPEATED_RECOVERY_ANCHOR_SIZE = 3
        const val MAX_RECOVERY_CANDIDATE_STARTS = 96
        const val MIN_RECOVERY_EVIDENCE_LENGTH = 6
        const val ANCHOR_POSITION_TOLERANCE = 4
        const val EXACT_CHAR_VOTE = 2
        const val PINYIN_VOTE = 1
        const val AHEAD_PLATEAU = 24
        const val LONGER_VARIANCE = 6
        const val SHORTER_VARIANCE = 4
        const val RELIABLE_PRIMARY_SCORE = 0.72
        const val LOCAL_SUFFIX_SCORE = 0.86
        const val LOCAL_SUFFIX_CHAR_SCORE = 0.80
        const val LOCAL_SUFFIX_ANCHOR_SCORE = 0.75
        val LOCAL_SUFFIX_LENGTHS = intArrayOf(16, 12, 8)
        val RECOVERY_SUFFIX_LENGTHS = intArrayOf(24, 16, 12, 8, MIN_RECOVERY_EVIDENCE_LENGTH)
    }
}
