/*
 * Maps a list index to its script's content type; bad indexes throw.
 */
package com.evneza.teleprompter

class HomeItemContentTypeMapper(
    private val contentType: (SavedScript) -> Any?,
    private val items: List<SavedScript>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
