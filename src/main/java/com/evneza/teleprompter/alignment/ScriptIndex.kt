/*
 * Bundles a script's normalized text with per-character mappings, segments and n-gram position
 * tables.
 */
package com.evneza.teleprompter.alignment

data class ScriptIndex(
    val original: String,
    val normalized: String,
    val normalizedToOriginal: IntArray,
    val pinyin: List<String>,
    val segments: List<ScriptSegment>,
    val ngramPositions: Map<String, IntArray>,
    val rareNgramPositions: Map<String, IntArray>
) {
    /**
     * Both per-character tables need one entry per normalized UTF-16 char.
     */
    init {
        require(normalized.length == normalizedToOriginal.size)
        require(normalized.length == pinyin.size)
    }
}
