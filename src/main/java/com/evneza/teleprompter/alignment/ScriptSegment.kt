/*
 * Holds a script piece's positions in original and normalized text, plus its match text.
 */
package com.evneza.teleprompter.alignment

data class ScriptSegment(
    val index: Int,
    val originalStart: Int,
    val originalEndExclusive: Int,
    val normalizedStart: Int,
    val normalizedEndExclusive: Int,
    val matchText: String
)
