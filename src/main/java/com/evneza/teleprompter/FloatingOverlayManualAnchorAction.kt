package com.evneza.teleprompter

/**
 * Holds one segment index, so invoking always reports that index.
 */
private class FloatingOverlayManualAnchorAction(
    private val onManualAnchor: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onManualAnchor(index)
    }
}
