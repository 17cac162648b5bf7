/*
 * Lists the two modes a prompt session can run in.
 */
package com.evneza.teleprompter

enum class PromptSessionMode {
    AI_FOLLOW,
    UNIFORM,
}
