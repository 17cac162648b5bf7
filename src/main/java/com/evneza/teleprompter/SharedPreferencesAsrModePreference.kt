/*
 * Persists the loaded ASR mode as its enum name under one SharedPreferences key. read() passes the
 * stored string, or null when none exists, to storedAsrMode for conversion.
 */
package com.evneza.teleprompter

import android.content.SharedPreferences
import com.evneza.teleprompter.speech.AsrMode

class SharedPreferencesAsrModePreference(private val preferences: SharedPreferences) : AsrModePreference {
    override fun read(): AsrMode = storedAsrMode(preferences.getString(KEY_ASR_MODE, null))

    override fun saveLoadedMode(mode: AsrMode) {
        // apply() updates the in-memory value at once and writes to disk asynchronously, so a
        // read() right after sees the new mode.
        preferences.edit().putString(KEY_ASR_MODE, mode.name).apply()
    }

    private companion object {
        const val KEY_ASR_MODE = "loaded_asr_mode"
    }
}
