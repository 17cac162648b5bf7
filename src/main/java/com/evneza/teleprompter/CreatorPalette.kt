/*
 * Collects the creator UI's colour constants. There is a light set (canvas, paper, primary shades,
 * ink, neutrals, success and warning) and a dark glass set. Each value is ARGB hex, where the
 * leading FF means fully opaque.
 */
package com.evneza.teleprompter

import androidx.compose.ui.graphics.Color

/**
 * Fresh `#EEF3FA` creator-console palette. Keep literals here only.
 */
object CreatorPalette {
    val canvas = Color(0xFFEEF3FA)
    val paper = Color(0xFFFFFFFF)
    val primary = Color(0xFF2C6BEA)
    val primaryDeep = Color(0xFF1C4FC0)
    val primarySoft = Color(0xFFE6EFFE)
    val ink = Color(0xFF101B2D)
    val inkMuted = Color(0xFF8A94A6)
    val neutral = Color(0xFFEFF3F9)
    val neutralPressed = Color(0xFFE3EAF4)
    val divider = Color(0xFFE7EDF6)

    val success = Color(0xFF14A05A)
    val successSoft = Color(0xFFE4F7ED)
    val warning = Color(0xFFC8801A)
    val warningSoft = Color(0xFFFFF3E0)

    val glass = Color(0xFF0C1A33)
    val glassHeader = Color(0xFF081429)
    val glassText = Color(0xFFF1F5FF)
    val glassTextMuted = Color(0xFF9DAFCC)
    val glassAccent = Color(0xFF79B8FF)
    /**
     * Alpha 0x1F is 31 of 255, so this divider is white at about 12% opacity.
     */
    val glassDivider = Color(0x1FFFFFFF)
}
