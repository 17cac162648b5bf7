package com.evneza.teleprompter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

private class FloatingOverlaySegmentMeasureListener(
    private val index: Int,
    private val targetSegment: Int,
    private val textLayout: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        // Only the target segment's layout is stored; others are ignored.
        if (index == targetSegment) {
            val current = textLayout.value
            // Writes only when size, text, style or constraints differ, so equal layouts cause no
            // state change.
            if (
                current == null ||
                current.size != layout.size ||
                current.layoutInput.text.text != layout.layoutInput.text.text ||
                current.layoutInput.style != layout.layoutInput.style ||
                current.layoutInput.constraints != layout.layoutInput.constraints
            ) {
                textLayout.value = layout
            }
        }
    }
}
