/*
 * Holds one scored match span, and score blends four of its sub-scores with fixed weights.
 */
package com.evneza.teleprompter.alignment

data class ScoredCandidate(
    val normalizedStart: Int,
    val normalizedEndExclusive: Int,
    val segmentIndex: Int,
    val charScore: Double,
    val pinyinScore: Double,
    val rareAnchorScore: Double,
    val positionScore: Double,
    val recognitionEvidenceLength: Int = 0,
    val uniqueAnchorScore: Double = 0.0
) {
    /**
     * Weights sum to 1.0 and the last two fields are ignored; e.g. charScore 0.8, pinyinScore 0.5,
     * others 0 gives 0.36 + 0.10 = 0.46.
     */
    val score: Double
        get() =
            charScore * 0.45 +
                pinyinScore * 0.20 +
                rareAnchorScore * 0.20 +
                positionScore * 0.15
}
