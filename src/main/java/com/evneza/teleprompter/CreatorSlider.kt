/*
 * A horizontal slider drawn on a Canvas. It maps a value within valueRange to a thumb position and
 * turns taps and drags back into values. The value becomes a 0..1 fraction for drawing. Pointer
 * input converts x positions back into values through onValueChange, and the semantics block
 * exposes the same range to accessibility services. The caller owns the value: the slider only
 * emits new values and redraws when the caller passes an updated value back.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

private val SliderTouchHeight = 34.dp
private val SliderTrackHeight = 13.dp
private val SliderThumbSize = 18.dp
private val SliderThumbRing = 3.dp

@Composable
internal fun CreatorSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    activeColor: Color = CreatorPalette.primary,
    inactiveColor: Color = CreatorPalette.neutralPressed,
    enabled: Boolean = true,
) {
    // A zero or inverted range falls back to 1f, so the division below never divides by zero; for
    // example, a range of 5f..5f gives a fraction of 0.
    val span = (valueRange.endInclusive - valueRange.start).takeIf { it > 0f } ?: 1f
    val fraction = ((value - valueRange.start) / span).coerceIn(0f, 1f)
    // The pointerInput coroutine is keyed only on enabled, so it reads the latest callback and
    // range through these states without restarting on each recomposition.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentValueRange by rememberUpdatedState(valueRange)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(SliderTouchHeight)
            .semantics {
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = value,
                    range = valueRange,
                    steps = 0,
                )
                // When disabled, no setProgress action is registered, so accessibility services
                // can read the progress but not change it.
                if (enabled) {
                    setProgress { newValue ->
                        currentOnValueChange(
                            newValue.coerceIn(
                                valueRange.start,
                                valueRange.endInclusive,
                            ),
                        )
                        // Returning true reports the request as handled.
                        true
                    }
                }
            }
            .pointerInput(enabled) {
                // Because this block is keyed on enabled, toggling it restarts the block, and a
                // disabled slider installs no gesture loop.
                if (!enabled) return@pointerInput
                val thumbRadiusPx = SliderThumbSize.toPx() / 2f
                fun emitAt(x: Float, trackWidthPx: Float) {
                    // The usable track starts one thumb radius in, matching the Canvas layout.
                    // With an 18px thumb and a 218px width, x=109 gives (109-9)/200 = 0.5.
                    val pixelFraction = ((x - thumbRadiusPx) / trackWidthPx).coerceIn(0f, 1f)
                    currentOnValueChange(
                        currentValueRange.start +
                            pixelFraction * (currentValueRange.endInclusive - currentValueRange.start),
                    )
                }
                awaitEachGesture {
                    // This is computed per gesture, so a resized slider uses its current width.
                    // coerceAtLeast(1f) avoids dividing by zero when the width is no larger than
                    // the thumb.
                    val trackWidthPx = (size.width - thumbRadiusPx * 2f).coerceAtLeast(1f)
                    // A down that another handler already consumed still starts a tap or drag
                    // here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    emitAt(
                        x = down.position.x,
                        trackWidthPx = trackWidthPx,
                    )
                    do {
                        val event = awaitPointerEvent()
                        val tracked = event.changes.firstOrNull { it.id == down.id }
                        // The gesture ends when the first pointer lifts or is absent from the
                        // event; other pointers are ignored.
                        if (tracked == null || !tracked.pressed) break
                        emitAt(
                            x = tracked.position.x,
                            trackWidthPx = trackWidthPx,
                        )
                        // Consuming each move marks it as handled, so outer gesture handlers that
                        // check consumption do not also act on the drag.
                        tracked.consume()
                    } while (true)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerY = size.height / 2f
            val trackHeight = SliderTrackHeight.toPx()
            val thumbSize = SliderThumbSize.toPx()
            val thumbRadius = thumbSize / 2f
            val ringWidth = SliderThumbRing.toPx()
            // This is the same formula as trackWidthPx, so the drawn thumb sits exactly where a
            // touch at that x would map.
            val travel = (size.width - thumbRadius * 2f).coerceAtLeast(1f)
            val activeEnd = thumbRadius + travel * fraction
            drawRoundRect(
                color = inactiveColor,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(size.width, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            // The active fill is at least trackHeight wide, so at fraction 0 it still draws a full
            // rounded cap under the thumb.
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(activeEnd.coerceAtLeast(trackHeight), trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            drawCircle(
                color = activeColor,
                radius = thumbRadius,
                center = Offset(activeEnd, centerY),
            )
            // The white circle is inset by ringWidth, leaving a ring of activeColor around the
            // thumb.
            drawCircle(
                color = Color.White,
                radius = (thumbRadius - ringWidth).coerceAtLeast(1f),
                center = Offset(activeEnd, centerY),
            )
        }
    }
}
