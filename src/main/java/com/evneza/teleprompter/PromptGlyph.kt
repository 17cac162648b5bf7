/*
 * Draws a set of line icons with the Compose Canvas, choosing the shape by a string key and
 * drawing it in one color. PromptGlyph passes its arguments on to CreatorIcon at a fixed 22dp.
 * CreatorIcon sizes a square canvas, scales a 24-unit grid onto it, and then runs one branch of
 * lines, circles, arcs and paths on that grid. Several keys share a branch, such as a word and a
 * single symbol, and any key without a branch draws an X.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * PromptGlyph keeps the default stroke of 1.8 grid units. At 22dp the scale is 22/24 of the 24dp
 * scale, so strokes come out about 1.65dp thick.
 */
@Composable
fun PromptGlyph(symbol: String, color: Color, modifier: Modifier = Modifier) {
    CreatorIcon(symbol, color, modifier, size = 22.dp)
}

/**
 * strokeWidth is in grid units, not pixels, because every stroke is drawn inside the scale
 * transform. At size 24dp the factor equals the display density, so 1.8f gives a 1.8dp line, and
 * at 48dp it becomes 3.6dp.
 */
@Composable
fun CreatorIcon(name: String, color: Color, modifier: Modifier = Modifier, size: Dp = 24.dp, strokeWidth: Float = 1.8f) {
    // Inside the draw lambda the plain name size resolves to the Dp parameter, so the scale must
    // read this.size, the DrawScope size in pixels.
    Canvas(modifier.size(size)) {
        // Icons are laid out on a 24x24 grid and scaled to the canvas size
        withTransform({ scale(this.size.width / 24f, this.size.height / 24f, Offset.Zero) }) {
            // Round caps let segments that share an end point, such as the two strokes of the
            // check mark, meet without a visible notch.
            fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
                drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth, StrokeCap.Round)
            // Circles are drawn as outlines by default; fill = true gives the solid dots used by
            // palette, more and info.
            fun circle(x: Float, y: Float, r: Float, fill: Boolean = false) =
                drawCircle(color, r, Offset(x, y), style = if (fill) Fill else Stroke(strokeWidth))
            // The corner radius defaults to 2.5 grid units, and the video, screen and battery
            // frames pass 3f instead.
            fun roundedFrame(x: Float, y: Float, w: Float, h: Float, r: Float = 2.5f) =
                drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r, r), style = Stroke(strokeWidth))

            // Matching is exact and case-sensitive, so an empty string or any unlisted key falls
            // through to the else branch.
            when (name) {
                "list", "≡", "doc" -> {
                    roundedFrame(5f, 3f, 14f, 18f)
                    line(8.5f, 8f, 15.5f, 8f); line(8.5f, 12f, 15.5f, 12f); line(8.5f, 16f, 12.5f, 16f)
                }
                "mic", "AI" -> {
                    // A 6-unit-wide rectangle with a corner radius of 3 has fully rounded ends,
                    // which makes a capsule.
                    drawRoundRect(color, Offset(9f, 2f), Size(6f, 12f), CornerRadius(3f), style = Stroke(strokeWidth))
                    // The arc starts at 0° (the right side) and sweeps 180° clockwise because y
                    // grows downward, so it is the lower half: a U under the capsule.
                    drawArc(color, 0f, 180f, false, Offset(6f, 7f), Size(12f, 11f), style = Stroke(strokeWidth))
                    line(6f, 9f, 6f, 12f); line(18f, 9f, 18f, 12f); line(12f, 18f, 12f, 22f); line(8f, 22f, 16f, 22f)
                }
                "video" -> {
                    // The frame spans x 2.5 to 15.5, and the lens tip starts at 16.5, which leaves
                    // a one-unit gap.
                    roundedFrame(2.5f, 6.5f, 13f, 11f, 3f)
                    val lens = Path().apply { moveTo(16.5f, 12f); lineTo(21.5f, 8.5f); lineTo(21.5f, 15.5f); close() }
                    // drawPath fills by default, so this lens is solid, whereas the play triangle
                    // passes Stroke.
                    drawPath(lens, color)
                }
                "check", "✓" -> { line(5f, 12.5f, 10f, 17.5f); line(10f, 17.5f, 19f, 6f) }
                "匀" -> {
                    line(3f, 6f, 13f, 6f); line(3f, 11f, 11f, 11f); line(3f, 16f, 10f, 16f)
                    line(18f, 4f, 18f, 20f); line(14f, 16f, 18f, 20f); line(18f, 20f, 22f, 16f)
                }
                "minimize" -> line(7.5f, 12f, 16.5f, 12f)
                "sliders", "⚙" -> {
                    // Each pair is (track y, knob x). The track is cut at x-2 and x+2 so it stops
                    // at the rim of the radius-2 knob. For example, y 6 and x 9 give segments from
                    // 3 to 7 and from 11 to 21, with the knob centered at 9.
                    for ((y, x) in listOf(6f to 9f, 12f to 16f, 18f to 8f)) {
                        line(3f, y, x - 2f, y); line(x + 2f, y, 21f, y); circle(x, y, 2f)
                    }
                }
                "expand" -> {
                    // Each row draws one diagonal ending at a corner, plus two edges that form an
                    // L at that corner, so the corners point to the top right and bottom left.
                    line(13.5f, 10.5f, 20f, 4f); line(14.5f, 4f, 20f, 4f); line(20f, 4f, 20f, 9.5f)
                    line(10.5f, 13.5f, 4f, 20f); line(9.5f, 20f, 4f, 20f); line(4f, 20f, 4f, 14.5f)
                }
                "play", "►" -> {
                    val tri = Path().apply { moveTo(8f, 4f); lineTo(20f, 12f); lineTo(8f, 20f); close() }
                    drawPath(tri, color, style = Stroke(strokeWidth))
                }
                "pause", "Ⅱ" -> { line(8f, 5f, 8f, 19f); line(16f, 5f, 16f, 19f) }
                "filter" -> { line(4f, 6.5f, 20f, 6.5f); line(7f, 12f, 17f, 12f); line(10f, 17.5f, 14f, 17.5f) }
                "zoom" -> {
                    // Four corner brackets, each made of two 5-unit segments meeting at a corner
                    // of the 4..20 square.
                    line(4f, 9f, 4f, 4f); line(4f, 4f, 9f, 4f); line(15f, 4f, 20f, 4f); line(20f, 4f, 20f, 9f)
                    line(4f, 15f, 4f, 20f); line(4f, 20f, 9f, 20f); line(15f, 20f, 20f, 20f); line(20f, 20f, 20f, 15f)
                }
                "text-size" -> {
                    // Two A letterforms, the second one smaller, each made of two slanted strokes
                    // and a crossbar.
                    line(2.5f, 18f, 7f, 6.5f); line(7f, 6.5f, 11.5f, 18f); line(4f, 14.5f, 10f, 14.5f)
                    line(14f, 18f, 17.5f, 10.5f); line(17.5f, 10.5f, 21f, 18f); line(15.2f, 15.4f, 19.8f, 15.4f)
                }
                "clock" -> { circle(12f, 12f, 8f); line(12f, 7.5f, 12f, 12.4f); line(12f, 12.4f, 16f, 14.4f) }
                "screen" -> { roundedFrame(3f, 4.5f, 18f, 13f, 3f); drawRoundRect(color, Offset(5.5f, 12.8f), Size(5.5f, 3f), CornerRadius(1.5f)); line(9f, 20.5f, 15f, 20.5f) }
                "search" -> { circle(10.5f, 10.5f, 6f); line(15f, 15f, 20f, 20f) }
                "shield" -> {
                    // Straight upper sides lead into two cubic curves that meet at the bottom
                    // point (12, 21.5).
                    val shield = Path().apply { moveTo(12f, 3f); lineTo(20f, 6.5f); lineTo(20f, 12f); cubicTo(20f, 17f, 16.5f, 20f, 12f, 21.5f); cubicTo(7.5f, 20f, 4f, 17f, 4f, 12f); lineTo(4f, 6.5f); close() }
                    drawPath(shield, color, style = Stroke(strokeWidth)); line(8.5f, 12f, 11f, 14.5f); line(11f, 14.5f, 15.5f, 9.5f)
                }
                "palette" -> { circle(12f, 12f, 8f, false); circle(9f, 10f, 1.3f, true); circle(15f, 10f, 1.3f, true); circle(12f, 15f, 1.3f, true) }
                "chevron-down" -> { line(5f, 9.5f, 12f, 16.5f); line(12f, 16.5f, 19f, 9.5f) }
                "chevron-left", "back" -> { line(15f, 4f, 7f, 12f); line(7f, 12f, 15f, 20f) }
                "chevron-right" -> { line(9.5f, 5f, 16.5f, 12f); line(16.5f, 12f, 9.5f, 19f) }
                "contrast" -> { circle(12f, 12f, 8f); drawArc(color, 90f, 180f, true, Offset(4f, 4f), Size(16f, 16f)) }
                "battery" -> { roundedFrame(2.5f, 7f, 16f, 10f, 3f); drawRoundRect(color, Offset(19.5f, 10f), Size(2.5f, 4f), CornerRadius(1.2f)); drawRoundRect(color, Offset(4.5f, 9f), Size(9f, 6f), CornerRadius(1.5f)) }
                "bell" -> {
                    // The path is left open, so the stroke draws only the sides and dome. The next
                    // line adds the base and a lower-half arc below it.
                    val bell = Path().apply { moveTo(6f, 17f); lineTo(6f, 11f); cubicTo(6f, 7.5f, 8.5f, 5f, 12f, 5f); cubicTo(15.5f, 5f, 18f, 7.5f, 18f, 11f); lineTo(18f, 17f) }
                    drawPath(bell, color, style = Stroke(strokeWidth)); line(4f, 17f, 20f, 17f); drawArc(color, 0f, 180f, false, Offset(9f, 16f), Size(6f, 5f), style = Stroke(strokeWidth))
                }
                "more" -> { circle(12f, 5.5f, 1.7f, true); circle(12f, 12f, 1.7f, true); circle(12f, 18.5f, 1.7f, true) }
                "plus" -> { line(12f, 5f, 12f, 19f); line(5f, 12f, 19f, 12f) }
                "info" -> { circle(12f, 12f, 8.5f); line(12f, 11f, 12f, 16.5f); circle(12f, 7.8f, 1.1f, true) }
                "refresh", "↻" -> {
                    // The arc starts at 300° and sweeps 295°, so it ends at 595°, that is 235°.
                    // This leaves a 65° gap at the upper right, where the filled arrowhead sits.
                    drawArc(color, 300f, 295f, false, Offset(4f, 4f), Size(16f, 16f), style = Stroke(strokeWidth))
                    val head = Path().apply { moveTo(15.4f, 2.2f); lineTo(19.6f, 5.4f); lineTo(14.8f, 7.6f); close() }
                    drawPath(head, color)
                }
                "download", "↓" -> {
                    line(12f, 3.5f, 12f, 14.5f); line(7.5f, 10f, 12f, 14.5f); line(12f, 14.5f, 16.5f, 10f)
                    line(4.5f, 16.5f, 4.5f, 20f); line(19.5f, 16.5f, 19.5f, 20f); line(4.5f, 20f, 19.5f, 20f)
                }
                "flip" -> {
                    // Both arcs lie on the same circle and leave gaps near the right (350° to 25°)
                    // and the left (170° to 205°). The corner lines in the next step form arrow
                    // tips at the upper right and lower left.
                    drawArc(color, 205f, 145f, false, Offset(4f, 4f), Size(16f, 16f), style = Stroke(strokeWidth))
                    drawArc(color, 25f, 145f, false, Offset(4f, 4f), Size(16f, 16f), style = Stroke(strokeWidth))
                    line(20f, 5f, 20f, 10f); line(15f, 10f, 20f, 10f); line(4f, 14f, 4f, 19f); line(4f, 14f, 9f, 14f)
                }
                "wave" -> { line(5.5f, 10f, 5.5f, 14f); line(9.5f, 6.5f, 9.5f, 17.5f); line(13.5f, 9f, 13.5f, 15f); line(17.5f, 11f, 17.5f, 13f) }
                "resize", "↘" -> { line(6f, 6f, 19f, 19f); line(11f, 19f, 19f, 19f); line(19f, 11f, 19f, 19f) }
                "close", "×" -> { line(6.5f, 6.5f, 17.5f, 17.5f); line(17.5f, 6.5f, 6.5f, 17.5f) }
                else -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
            }
        }
    }
}
