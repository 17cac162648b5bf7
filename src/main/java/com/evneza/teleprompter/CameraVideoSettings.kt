/*
 * Holds the creator's camera-prompting choices (aspect, quality, frame rate and mirror) and
 * persists them in the private "camera-video" preferences. save writes the enum names and raw
 * values. load reads them back and falls back to the constructor defaults when a key is missing.
 * An aspect or quality name that no longer matches any entry also falls back to its default.
 */
package com.evneza.teleprompter

import android.content.Context

/**
 * 用户为拍摄提词视频挑选的规格。
 */
data class CameraVideoSettings(
    val aspect: VideoAspect = VideoAspect.PORTRAIT,
    val quality: VideoQuality = VideoQuality.HD,
    val fps: Int = 30,
    val mirror: Boolean = false,
) {
    /**
     * Recomputed on every read from the current aspect and the quality's short edge, so a copy
     * with a new quality never carries stale dimensions.
     */
    val dimensions: VideoDimensions get() = aspect.dimensions(quality.shortEdge)
    /**
     * For example, fps 30 makes the label end in "· 30".
     */
    val label: String get() = "${aspect.label} · ${quality.label} · $fps"

    /**
     * apply() commits asynchronously, and these key names must stay identical to the ones load
     * reads.
     */
    fun save(context: Context) {
        context.getSharedPreferences("camera-video", Context.MODE_PRIVATE)
            .edit()
            .putString("aspect", aspect.name)
            .putString("quality", quality.name)
            .putInt("fps", fps)
            .putBoolean("mirror", mirror)
            .apply()
    }

    companion object {
        /**
         * Matching on name means a renamed enum entry silently resets to PORTRAIT or HD instead of
         * throwing.
         */
        fun load(context: Context): CameraVideoSettings {
            val preferences = context.getSharedPreferences("camera-video", Context.MODE_PRIVATE)
            return CameraVideoSettings(
                aspect = VideoAspect.entries.firstOrNull { it.name == preferences.getString("aspect", null) }
                    ?: VideoAspect.PORTRAIT,
                quality = VideoQuality.entries.firstOrNull { it.name == preferences.getString("quality", null) }
                    ?: VideoQuality.HD,
                fps = preferences.getInt("fps", 30),
                mirror = preferences.getBoolean("mirror", false),
            )
        }
    }
}
