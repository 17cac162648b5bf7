/*
 * A key function that ignores its argument and always returns null.
 */
package com.evneza.teleprompter

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
