/*
 * Holds one camera recording mode; the encoder defaults to H.264 and rotation is off.
 */
package com.evneza.teleprompter

import android.media.MediaRecorder
import android.util.Range
import android.util.Size

data class CameraVideoMode(
    val aspect: VideoAspect,
    val quality: VideoQuality,
    val fps: Int,
    val input: Size,
    val exposureRange: Range<Int>,
    val encoder: Int = MediaRecorder.VideoEncoder.H264,
    val rotateEncoding: Boolean = false,
) {
    /**
     * Compares only aspect, quality and fps; size, exposure, encoder and rotation are ignored.
     */
    fun matches(value: CameraVideoSettings): Boolean =
        aspect == value.aspect && quality == value.quality && fps == value.fps
}
