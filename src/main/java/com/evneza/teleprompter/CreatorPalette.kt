package com.evneza.teleprompter

import androidx.compose.ui.graphics.Color

/**
 * Fresh `#EEF3FA` creator-console palette. Keep literals here only.
 */
object CreatorPalette {
    /**
     * Color takes ARGB. A leading FF is fully opaque.
     */
    val Canvas = Color(0xFFEEF3FA)
    val Paper = Color(0xFFFFFFFF)
    val Primary = Color(0xFF2C6BEA)
    val PrimaryDeep = Color(0xFF1C4FC0)
    val PrimarySoft = Color(0xFFE6EFFE)
    val Ink = Color(0xFF101B2D)
    val InkMuted = Color(0xFF8A94A6)
    val Neutral = Color(0xFFEFF3F9)
    val NeutralPressed = Color(0xFFE3EAF4)
    val Divider = Color(0xFFE7EDF6)

    val Success = Color(0xFF14A05A)
    val SuccessSoft = Color(0xFFE4F7ED)
    val Warning = Color(0xFFC8801A)
    val WarningSoft = Color(0xFFFFF3E0)

    val Glass = Color(0xFF0C1A33)
    val GlassHeader = Color(0xFF081429)
    val GlassText = Color(0xFFF1F5FF)
    val GlassTextMuted = Color(0xFF9DAFCC)
    val GlassAccent = Color(0xFF79B8FF)
    /**
     * Alpha 0x1F is 31/255, about 12% white, a faint line on the dark glass colours.
     */
    val GlassDivider = Color(0x1FFFFFFF)
}
