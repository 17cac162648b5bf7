/*
 * Contract for reading the ASR mode and saving a loaded mode.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode

internal interface AsrModePreference {
    fun read(): AsrMode
    fun saveLoadedMode(mode: AsrMode)
}
