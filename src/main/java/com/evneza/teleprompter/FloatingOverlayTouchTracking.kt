package com.evneza.teleprompter

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.floatingOverlayTouchTracking(
    visibleNow: State<Boolean>,
    touching: MutableState<Boolean>,
    onControlsVisibilityChange: (Boolean) -> Unit,
    localControlsVisible: MutableState<Boolean>,
    interaction: MutableState<Int>,
) {
    // The Initial pass sees touches before children, so consuming here hides them from the
    // children.
    val firstDown = awaitFirstDown(false, PointerEventPass.Initial)
    // Visibility is read once at first down, and the whole gesture follows that value.
    val overlayWasVisible = visibleNow.value
    touching.value = true
    // While the overlay is hidden, the whole gesture is swallowed so it only reveals the controls.
    if (!overlayWasVisible) {
        firstDown.consume()
    }
    try {
        var event = awaitPointerEvent(PointerEventPass.Initial)
        while (
            true
        ) {
            if (!overlayWasVisible) {
                event.changes.forEach { it.consume() }
            }
            // The gesture ends only when no pointer is still pressed.
            if (event.changes.isEmpty() || event.changes.none { it.pressed }) {
                break
            }
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
        setControlsVisible(onControlsVisibilityChange, localControlsVisible, visible = true)
        interaction.value += 1
    } finally {
        touching.value = false
    }
}
