package com.evneza.teleprompter

data class PromptStyleState(
    val fontSizeSp: Float,
    val frameAlpha: Float,
    val textColor: PromptTextColor,
    val scrollSpeedCharsPerSecond: Float,
    val locked: Boolean = false,
) {
    companion object {
        /**
         * Starting style. locked is left at its default of false, so this style starts unlocked.
         */
        val DEFAULT = PromptStyleState(
            fontSizeSp = 32f,
            frameAlpha = 0.78f,
            textColor = PromptTextColor.WHITE,
            scrollSpeedCharsPerSecond = 5f,
        )
    }
}
