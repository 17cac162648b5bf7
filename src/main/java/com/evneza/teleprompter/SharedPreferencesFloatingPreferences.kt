/*
 * Backs FloatingPreferences with SharedPreferences, keeping floating-window position and size (in
 * dp) and prompt style values under separate keys. Geometry loads only as a complete set. Style
 * loads field by field, with defaults and clamping, so a missing or out-of-range stored value
 * still yields a usable style. Both save paths use apply(), so disk writes happen asynchronously.
 */
package com.evneza.teleprompter

import android.content.SharedPreferences

class SharedPreferencesFloatingPreferences(
    private val preferences: SharedPreferences,
) : FloatingPreferences {
    override fun loadGeometry(): FloatingWindowGeometry? {
        // NaN as the default marks a missing key; if any one of the four is missing, the result is
        // null rather than a partial geometry.
        val xDp = preferences.getFloat(KEY_X, Float.NaN)
        val yDp = preferences.getFloat(KEY_Y, Float.NaN)
        val widthDp = preferences.getFloat(KEY_WIDTH, Float.NaN)
        val heightDp = preferences.getFloat(KEY_HEIGHT, Float.NaN)
        return if (xDp.isNaN() || yDp.isNaN() || widthDp.isNaN() || heightDp.isNaN()) {
            null
        } else {
            FloatingWindowGeometry(xDp, yDp, widthDp, heightDp)
        }
    }

    override fun saveGeometry(geometry: FloatingWindowGeometry) {
        preferences.edit()
            .putFloat(KEY_X, geometry.xDp)
            .putFloat(KEY_Y, geometry.yDp)
            .putFloat(KEY_WIDTH, geometry.widthDp)
            .putFloat(KEY_HEIGHT, geometry.heightDp)
            .apply()
    }

    override fun loadStyle(): PromptStyleState {
        // Matching against entries instead of valueOf means an unknown stored name falls back to
        // the default colour instead of throwing.
        val textColor = preferences.getString(KEY_TEXT_COLOR, null)
            ?.let { saved -> PromptTextColor.entries.firstOrNull { it.name == saved } }
            ?: PromptStyleState.DEFAULT.textColor
        return PromptStyleState(
            fontSizeSp = preferences.getFloat(KEY_FONT_SIZE, PromptStyleState.DEFAULT.fontSizeSp)
                .coerceIn(MIN_PROMPT_FONT_SP, MAX_PROMPT_FONT_SP),
            frameAlpha = preferences.getFloat(KEY_FRAME_ALPHA, PromptStyleState.DEFAULT.frameAlpha)
                .coerceIn(PROMPT_FRAME_ALPHA_RANGE),
            textColor = textColor,
            scrollSpeedCharsPerSecond = preferences.getFloat(
                KEY_SCROLL_SPEED,
                PromptStyleState.DEFAULT.scrollSpeedCharsPerSecond,
            ).coerceIn(1f, 12f),
            locked = false,
        )
    }

    override fun saveStyle(style: PromptStyleState) {
        preferences.edit()
            .putFloat(KEY_FONT_SIZE, style.fontSizeSp)
            .putFloat(KEY_FRAME_ALPHA, style.frameAlpha)
            .putString(KEY_TEXT_COLOR, style.textColor.name)
            .putFloat(KEY_SCROLL_SPEED, style.scrollSpeedCharsPerSecond)
            .remove(KEY_LOCKED)
            .apply()
    }

    private companion object {
        const val KEY_X = "window_x_dp"
        const val KEY_Y = "window_y_dp"
        const val KEY_WIDTH = "window_width_dp"
        const val KEY_HEIGHT = "window_height_dp"
        const val KEY_FONT_SIZE = "style_font_size_sp"
        const val KEY_FRAME_ALPHA = "style_frame_alpha"
        const val KEY_TEXT_COLOR = "style_text_color"
        const val KEY_SCROLL_SPEED = "style_scroll_speed"
        const val KEY_LOCKED = "style_locked"
    }
}
