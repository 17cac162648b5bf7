package com.evneza.teleprompter

import kotlin.math.min

/**
 * The floating window's position and size in dp, as saved between sessions. Dp rather than pixels
 * keeps a saved window the same size after a density change.
 */
data class FloatingWindowGeometry(
    val xDp: Float,
    val yDp: Float,
    val widthDp: Float,
    val heightDp: Float,
) {
    /**
     * Fits this geometry to a screen by the rules [SystemFloatingOverlay] moves and resizes by: each
     * side at least 180dp (or all the room there is), the usable area the screen less an 8dp margin
     * on each side, and the window wholly inside it. For example, a 1000dp-wide window on a 400dp
     * screen becomes 384dp wide at x = 0.
     */
    fun clampedTo(screenWidthDp: Float, screenHeightDp: Float): FloatingWindowGeometry {
        val maxWidth = (screenWidthDp - 2 * EDGE_MARGIN_DP).coerceAtLeast(0f)
        val maxHeight = (screenHeightDp - 2 * EDGE_MARGIN_DP).coerceAtLeast(0f)
        val width = widthDp.coerceIn(min(MIN_SIDE_DP, maxWidth), maxWidth)
        val height = heightDp.coerceIn(min(MIN_SIDE_DP, maxHeight), maxHeight)
        return FloatingWindowGeometry(
            xDp = xDp.coerceIn(0f, maxWidth - width),
            yDp = yDp.coerceIn(0f, maxHeight - height),
            widthDp = width,
            heightDp = height,
        )
    }

    private companion object {
        const val MIN_SIDE_DP = 180f
        const val EDGE_MARGIN_DP = 8f
    }
}
