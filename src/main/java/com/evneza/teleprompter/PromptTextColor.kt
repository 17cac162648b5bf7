/*
 * Fixed palette of prompt text colours, each pairing a display label with an opaque Compose
 * colour.
 */
package com.evneza.teleprompter

import androidx.compose.ui.graphics.Color

enum class PromptTextColor(val label: String, val color: Color) {
    WHITE("白色", Color(0xFFF5F7FB)),
    CORAL("珊瑚", Color(0xFFFF7668)),
    YELLOW("暖黄", Color(0xFFFFCF58)),
    MINT("薄荷", Color(0xFF6FE6AB)),
    BLUE("冰蓝", Color(0xFF86B7FF)),
}
