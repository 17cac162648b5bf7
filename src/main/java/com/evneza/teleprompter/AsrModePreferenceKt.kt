@file:JvmName("AsrModePreferenceKt")

package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode

// The stored value is ignored; the mode always resolves to AI_FOLLOW.
internal fun storedAsrMode(value: String?): AsrMode {
    // Null, empty or unrecognised strings give the same result as valid ones.
    return AsrMode.AI_FOLLOW
}
