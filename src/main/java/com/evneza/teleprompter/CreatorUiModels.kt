package com.evneza.teleprompter

const val MIN_PROMPT_FONT_SP = 8f

const val MAX_PROMPT_FONT_SP = 54f

/** Frame alpha may go down to fully transparent. */
val PROMPT_FRAME_ALPHA_RANGE: ClosedFloatingPointRange<Float> = 0f..1f

/**
 * Exhaustive when: a new PromptModeUi value won't compile until it gets a label.
 */
fun PromptModeUi.displayLabel(): String = when (this) {
    PromptModeUi.AI_FOLLOW -> "AI 跟随"
    PromptModeUi.UNIFORM_PROMPT -> "匀速提词"
}
