/*
 * Encodes one character as its Pinyin spelling through the TinyPinyin library, lowercased
 * locale-independently.
 */
package com.evneza.teleprompter.alignment

import java.util.Locale

import com.github.promeg.pinyinhelper.Pinyin

internal class TinyPinyinEncoder : PhoneticEncoder {
    override fun encode(character: Char): String =
        Pinyin.toPinyin(character).lowercase(Locale.ROOT)
}
