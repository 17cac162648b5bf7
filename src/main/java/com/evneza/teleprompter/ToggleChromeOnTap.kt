/*
 * Flips chrome visibility only when a tap lands outside the prompt bounds, no pointer change in
 * the gesture was consumed, and no pointer moved beyond touch slop.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.toggleChromeOnTap(
    promptBounds: MutableState<Rect>,
    chromeVisible: MutableState<Boolean>,
) {
    // Accepting an already-consumed down keeps the gesture tracked, so that consumption is
    // recorded rather than skipped.
    val first = awaitFirstDown(requireUnconsumed = false)
    val insidePrompt = promptBounds.value.contains(first.position)
    var childConsumed = first.isConsumed
    var moved = false
    // Listening on the Final pass sees each event after child handlers have had it, so their
    // consumption shows here.
    var event = awaitPointerEvent(PointerEventPass.Final)
    while (true) {
        if (!childConsumed) childConsumed = event.changes.any { it.isConsumed }
        if (!moved) moved = event.changes.any { (it.position - first.position).getDistance() > viewConfiguration.touchSlop }
        // The gesture ends when every pointer is released.
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent(PointerEventPass.Final)
    }
    if (!insidePrompt && !childConsumed && !moved) chromeVisible.value = !chromeVisible.value
}
