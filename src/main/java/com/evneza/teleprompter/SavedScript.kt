/*
 * A stored script whose title is its first non-blank line, trimmed and cut to 32 characters, else
 * a fixed default.
 */
package com.evneza.teleprompter

data class SavedScript(
    val id: String,
    val text: String,
    val updated: Long,
    val favorite: Boolean = false,
) {
    val title: String
        get() = text.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.take(32)
            ?: "未命名文稿"

    val characterCount: Int
        get() = text.count { !it.isWhitespace() }
}
