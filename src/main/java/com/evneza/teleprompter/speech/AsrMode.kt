/*
 * Declares the AsrMode choices, which hold the single value AI_FOLLOW.
 */
package com.evneza.teleprompter.speech

enum class AsrMode {
    AI_FOLLOW
}
