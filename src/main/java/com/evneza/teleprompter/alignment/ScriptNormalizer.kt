/*
 * Turns a script into a searchable index, and recognized text into comparable form, using one
 * per-code-point rule: NFKC, root-locale lowercasing, then keeping only letters, digits and Han
 * characters. index walks the script once. It splits segments at delimiters and records, for each
 * normalized char, the original offset it came from. It then derives phonetic codes and every
 * 2-to-4-char n-gram. normalizeForMatch applies the same normalization and encoding without
 * segmenting.
 */
package com.evneza.teleprompter.alignment

import java.text.Normalizer
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

class ScriptNormalizer(
    private val phoneticEncoder: PhoneticEncoder
) {
    fun index(original: String): ScriptIndex {
        val normalized = StringBuilder()
        val normalizedToOriginal = ArrayList<Int>(original.length)
        val segments = ArrayList<ScriptSegment>()
        var segmentStart = 0
        // -1 means the current segment has no retained character yet, so leading dropped
        // punctuation stays outside the segment span.
        var segmentOriginalStart = -1
        var segmentOriginalEndExclusive = -1

        var originalIndex = 0
        while (originalIndex < original.length) {
            val codePoint = original.codePointAt(originalIndex)
            val sourceText = String(Character.toChars(codePoint))
            val originalStartCharacter = originalIndex
            originalIndex += Character.charCount(codePoint)

            if (sourceText in SEGMENT_DELIMITERS) {
                // Delimiters emit nothing, and a segment is closed only if it gained normalized
                // text. Runs like "。。" or punctuation-only spans therefore create no empty
                // segment, and indexes stay consecutive.
                if (segmentStart < normalized.length) {
                    segments += ScriptSegment(
                        index = segments.size,
                        originalStart = segmentOriginalStart,
                        originalEndExclusive = segmentOriginalEndExclusive,
                        normalizedStart = segmentStart,
                        normalizedEndExclusive = normalized.length,
                        matchText = normalized.substring(segmentStart)
                    )
                }
                segmentStart = normalized.length
                segmentOriginalStart = -1
                segmentOriginalEndExclusive = -1
                continue
            }

            val fullyNormalized = normalizeCodePoint(sourceText)
            var emittedCharacter = 0
            while (emittedCharacter < fullyNormalized.length) {
                val emittedCodePoint = fullyNormalized.codePointAt(emittedCharacter)
                val emittedText = String(Character.toChars(emittedCodePoint))
                if (segmentOriginalStart < 0) {
                    segmentOriginalStart = originalStartCharacter
                }
                // Updated only when a char is emitted, so the end covers the last source code
                // point that survived normalization.
                segmentOriginalEndExclusive = originalStartCharacter + sourceText.length
                normalized.appendCodePoint(emittedCodePoint)
                emittedCharacter += Character.charCount(emittedCodePoint)
                // One offset per UTF-16 char, or two for a supplementary code point, keeps
                // normalizedToOriginal as long as normalized. An expansion such as NFKC "ﬁ" → "fi"
                // maps both chars to one original offset.
                repeat(emittedText.length) {
                    normalizedToOriginal += originalStartCharacter
                }
            }
        }

        // Closes the final segment when the script does not end with a delimiter.
        if (segmentStart < normalized.length) {
            segments += ScriptSegment(
                index = segments.size,
                originalStart = segmentOriginalStart,
                originalEndExclusive = segmentOriginalEndExclusive,
                normalizedStart = segmentStart,
                normalizedEndExclusive = normalized.length,
                matchText = normalized.substring(segmentStart)
            )
        }

        val normalizedText = normalized.toString()
        val ngramPositions = findNgrams(normalizedText)
        return ScriptIndex(
            original = original,
            normalized = normalizedText,
            normalizedToOriginal = normalizedToOriginal.toIntArray(),
            pinyin = encode(normalizedText),
            segments = segments,
            ngramPositions = ngramPositions,
            rareNgramPositions = ngramPositions.filterValues { it.size == 1 }
        )
    }

    fun normalizeForMatch(text: String): MatchText {
        val normalized = buildString {
            var index = 0
            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                append(normalizeCodePoint(String(Character.toChars(codePoint))))
                index += Character.charCount(codePoint)
            }
        }
        return MatchText(normalized, encode(normalized))
    }

    private fun normalizeCodePoint(sourceText: String): String {
        // E.g. full-width "Ａ" becomes "a", and "，" becomes ",", which shouldRetain then drops.
        val compatible = Normalizer.normalize(sourceText, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        val output = StringBuilder()
        var index = 0
        while (index < compatible.length) {
            val codePoint = compatible.codePointAt(index)
            if (shouldRetain(codePoint)) {
                output.appendCodePoint(codePoint)
            }
            index += Character.charCount(codePoint)
        }
        return output.toString()
    }

    /**
     * One code per UTF-16 char, matching the ScriptIndex length check.
     */
    private fun encode(text: String): List<String> = List(text.length) { index ->
        phoneticEncoder.encode(text[index])
    }

    private fun findNgrams(text: String): Map<String, IntArray> {
        val accumulator = LinkedHashMap<String, ArrayList<Int>>()
        for (length in MIN_ANCHOR_SIZE..MAX_ANCHOR_SIZE) {
            if (text.length < length) continue
            // Starts are added in ascending order; e.g. "abab" gives "ab"→[0,2], "ba"→[1],
            // "aba"→[0], "bab"→[1], "abab"→[0]. Text under two chars yields an empty map.
            for (start in 0..(text.length - length)) {
                val anchor = text.substring(start, start + length)
                accumulator.getOrPut(anchor) { ArrayList() } += start
            }
        }
        return accumulator.mapValues { (_, positions) -> positions.toIntArray() }
    }

    private fun shouldRetain(codePoint: Int): Boolean =
        Character.isLetterOrDigit(codePoint) ||
            Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN

    private companion object {
        /**
         * Matched against whole single-code-point strings; none of these pass shouldRetain, so
         * they never reach normalized text.
         */
        val SEGMENT_DELIMITERS = setOf("。", "！", "？", "!", "?", "；", ";", "\n")
        const val MIN_ANCHOR_SIZE = 2
        const val MAX_ANCHOR_SIZE = 4
    }
}
