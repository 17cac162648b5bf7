package com.evneza.teleprompter

private class FloatingOverlayTextItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The key receives both the index and its item; an out-of-range index throws.
        return key(index, items[index])
    }
}
