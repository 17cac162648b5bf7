package com.evneza.teleprompter

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Toggles controls on a tap in empty viewport space outside the prompt. */
internal fun promptTapHandler(
    promptBounds: MutableState<Rect>,
    chromeVisible: MutableState<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler { awaitEachGesture { toggleChromeOnTap(promptBounds, chromeVisible) } }
