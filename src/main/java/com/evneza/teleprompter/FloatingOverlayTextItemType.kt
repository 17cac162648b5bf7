package com.evneza.teleprompter

/**
 * Every item reports the same null content type.
 */
private class FloatingOverlayTextItemType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
