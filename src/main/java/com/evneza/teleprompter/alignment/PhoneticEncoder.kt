/*
 * Declares a single operation that turns one character into a phonetic string.
 */
package com.evneza.teleprompter.alignment

interface PhoneticEncoder {
    fun encode(character: Char): String
}
