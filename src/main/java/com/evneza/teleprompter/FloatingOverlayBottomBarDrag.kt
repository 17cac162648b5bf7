package com.evneza.teleprompter

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.floatingOverlayBottomBarDrag(
    locked: Boolean,
    currentResize: State<(Float, Float) -> Unit>,
) {
    detectDragGestures(
        onDrag = { change, dragAmount ->
            change.consume()
            if (!locked) {
                currentResize.value(dragAmount.x, dragAmount.y)
            }
        },
    )
}
