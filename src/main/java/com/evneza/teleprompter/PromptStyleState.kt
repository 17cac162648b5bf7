/*
 * Immutable style settings for the prompt text and its frame. Each setter returns an edited copy
 * instead of mutating. Font size and frame alpha are clamped to their constant ranges before
 * copying.
 */
package com.evneza.teleprompter

data class PromptStyleState(
    val fontSizeSp: Float,
    val frameAlpha: Float,
    val textColor: PromptTextColor,
    val scrollSpeedCharsPerSecond: Float,
    val locked: Boolean = false,
) {
    /** The slider's edit; the size is kept within MIN_PROMPT_FONT_SP..MAX_PROMPT_FONT_SP. */
    fun setFontSize(sp: Float) = copy(fontSizeSp = sp.coerceIn(MIN_PROMPT_FONT_SP, MAX_PROMPT_FONT_SP))

    /**
     * Presets take the slider's clamping path, so an out-of-range preset is stored at the nearest
     * bound.
     */
    fun setFontSizePreset(sp: Float) = setFontSize(sp)

    fun setTextColor(color: PromptTextColor) = copy(textColor = color)

    /** The slider's edit; the alpha is kept within PROMPT_FRAME_ALPHA_RANGE. */
    fun setFrameAlpha(alpha: Float) = copy(frameAlpha = alpha.coerceIn(PROMPT_FRAME_ALPHA_RANGE))

    fun setFrameAlphaPreset(alpha: Float) = setFrameAlpha(alpha)

    companion object {
        val DEFAULT = PromptStyleState(
            fontSizeSp = 32f,
            frameAlpha = 0.78f,
            textColor = PromptTextColor.WHITE,
            scrollSpeedCharsPerSecond = 5f,
        )
    }
}
