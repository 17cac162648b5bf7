/*
 * Lists the prompt modes shown in the UI, each with a label, a subtitle and an enabled flag. The
 * uniform-scroll mode has no AsrMode, so it is marked with null.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode

enum class PromptModeUi(
    val label: String,
    val subtitle: String,
    val enabled: Boolean,
    val asrMode: AsrMode?
) {
    AI_FOLLOW(
        label = "AI 跟随",
        subtitle = "根据你的口播实时跟随 · 本地离线",
        enabled = true,
        asrMode = AsrMode.AI_FOLLOW
    ),
    UNIFORM_PROMPT(
        label = "匀速提词",
        subtitle = "按设定速度自动滚动 · 支持暂停调速",
        enabled = true,
        asrMode = null
    )
}
