/*
 * Maps a list index to the key of the script stored there.
 */
package com.evneza.teleprompter

class HomeItemKeyMapper(
    private val key: (SavedScript) -> Any,
    private val items: List<SavedScript>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
