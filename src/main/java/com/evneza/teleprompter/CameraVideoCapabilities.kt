/*
 * Probes the first camera with the requested facing and builds its list of recordable video modes.
 * Each mode is a combination of aspect, quality and a candidate frame rate that passes three
 * checks: an auto-exposure fps range, an AVC or HEVC surface-input encoder, and a SurfaceTexture
 * output size fast enough for the rate. The resulting CameraVideoCapabilities snaps user settings
 * onto that list: resolve finds the nearest mode, and the next* methods cycle aspect, quality or
 * fps among modes that exist. read also writes a per-facing diagnostics text file and logs a
 * one-line summary of accepted modes.
 */
package com.evneza.teleprompter

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import kotlin.math.abs

/**
 * sensorRotation falls back to 90 when the characteristic is absent; realtimeTimestamps is true
 * only when the sensor timestamp source is REALTIME.
 */
data class CameraVideoCapabilities(
    val id: String,
    val sensorRotation: Int,
    val front: Boolean,
    val realtimeTimestamps: Boolean,
    val modes: List<CameraVideoMode>,
) {
    /**
     * Tries three steps in turn: an exact match, then the closest mode with the same aspect, then
     * the first mode at all. With no modes it throws. Properties after the three passed
     * positionally to copy keep the requested values.
     */
    fun resolve(requested: CameraVideoSettings): CameraVideoSettings {
        val mode = modes.firstOrNull { it.matches(requested) }
            ?: modes.filter { it.aspect == requested.aspect }
                .minByOrNull {
                    // Resolution outweighs frame rate. For a 1080 short-edge request at 30 fps, a
                    // 720/30 mode scores 360*100 = 36000 and a 1080/60 mode scores 30, so 1080/60
                    // wins.
                    abs(it.quality.shortEdge - requested.quality.shortEdge) * 100 +
                        abs(it.fps - requested.fps)
                }
            ?: modes.firstOrNull()
            ?: error("当前摄像头没有可用的录像格式")
        return requested.copy(mode.aspect, mode.quality, mode.fps)
    }

    /**
     * Aspects cycle in this fixed order, skipping those with no mode. An aspect that is not in the
     * list gives indexOf -1, which wraps to the first entry. At least one mode must exist or the
     * modulo divides by zero.
     */
    fun nextAspect(value: CameraVideoSettings): CameraVideoSettings {
        val values = listOf(
            VideoAspect.CLASSIC,
            VideoAspect.PORTRAIT_CLASSIC,
            VideoAspect.LANDSCAPE,
            VideoAspect.PORTRAIT,
            VideoAspect.SQUARE,
        ).filter { aspect -> modes.any { it.aspect == aspect } }
        // The new aspect goes through resolve, so quality and fps snap to a mode that exists for
        // that aspect.
        return resolve(value.copy(aspect = values[(values.indexOf(value.aspect) + 1) % values.size]))
    }

    /**
     * Cycles qualities in enum order, limited to those available for the current aspect. A missing
     * current quality wraps to the first; an aspect with no modes leaves the list empty and the
     * modulo fails.
     */
    fun nextQuality(value: CameraVideoSettings): CameraVideoSettings {
        val values = VideoQuality.entries.filter { quality ->
            modes.any { it.aspect == value.aspect && it.quality == quality }
        }
        return resolve(value.copy(quality = values[(values.indexOf(value.quality) + 1) % values.size]))
    }

    /**
     * Offers the distinct rates for the current aspect and quality in ascending order. With [24,
     * 30, 60], 30 steps to 60 and 60 wraps to 24.
     */
    fun nextFps(value: CameraVideoSettings): CameraVideoSettings {
        val values = modes
            .filter { it.aspect == value.aspect && it.quality == value.quality }
            .map { it.fps }
            .distinct()
            .sorted()
        // No resolve is needed here because each candidate fps is taken from an existing mode with
        // this aspect and quality.
        return value.copy(fps = values[(values.indexOf(value.fps) + 1) % values.size])
    }

    companion object {
        fun read(context: Context, frontFacing: Boolean): CameraVideoCapabilities {
            val manager = checkNotNull(context.getSystemService(CameraManager::class.java))
            val wantedFacing = if (frontFacing) {
                CameraCharacteristics.LENS_FACING_FRONT
            } else {
                CameraCharacteristics.LENS_FACING_BACK
            }
            // Takes the first id whose LENS_FACING matches and throws when none does.
            val id = manager.cameraIdList.firstOrNull { cameraId ->
                manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.LENS_FACING) == wantedFacing
            } ?: error("没有${if (frontFacing) "前置" else "后置"}摄像头")
            val characteristics = manager.getCameraCharacteristics(id)
            val map = checkNotNull(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
            val inputSizes = map.getOutputSizes(SurfaceTexture::class.java).toList()
            // A missing range array becomes empty, so every mode is later rejected for lacking an
            // AE range.
            val fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: emptyArray()
            // Every encoder that accepts surface input, paired with its MediaRecorder encoder constant.
            val encoders = listOf(
                "video/avc" to MediaRecorder.VideoEncoder.H264,
                "video/hevc" to MediaRecorder.VideoEncoder.HEVC,
            ).flatMap { (mime, constant) ->
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    .filter { it.isEncoder }
                    .mapNotNull { info ->
                        runCatching { info.getCapabilitiesForType(mime) }.getOrNull()
                            ?.takeIf {
                                // Only codecs listing the surface color format are kept;
                                // runCatching drops codecs that throw for this mime. All AVC
                                // entries come before HEVC, so firstOrNull below prefers AVC.
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface in it.colorFormats
                            }
                            ?.let { constant to it }
                    }
            }
            // Collects device, camera and per-mode accept or reject reasons for the file written
            // at the end.
            val diagnostics = StringBuilder(
                "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}\n" +
                    "selectedCamera=$id\n",
            )
            // Dumps every camera, not just the selected one. A failure on one camera appends its
            // message and moves on to the next.
            manager.cameraIdList.forEach { cameraId ->
                runCatching {
                    val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
                    val configMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    diagnostics.append("camera=$cameraId facing=${cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)}\n")
                    diagnostics.append(
                        "AE fps=${
                            cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList()
                        }\n",
                    )
                    diagnostics.append(
                        "texture=${
                            configMap?.getOutputSizes(SurfaceTexture::class.java)?.toList()
                        }\n",
                    )
                    diagnostics.append(
                        "recorder=${configMap?.getOutputSizes(MediaRecorder::class.java)?.toList()}\n",
                    )
                    // High-speed queries have their own runCatching, so a failure there prints
                    // null instead of aborting that camera's whole entry.
                    diagnostics.append(
                        "highSpeed=${
                            runCatching {
                                configMap?.highSpeedVideoSizes?.map { size ->
                                    "$size:${
                                        configMap.getHighSpeedVideoFpsRangesFor(size).toList()
                                    }"
                                }
                            }.getOrNull()
                        }\n",
                    )
                }.onFailure { diagnostics.append("camera=$cameraId diagnostic=${it.message}\n") }
            }
            inputSizes.forEach { size ->
                val duration = map.getOutputMinFrameDuration(SurfaceTexture::class.java, size)
                diagnostics.append("input=$size minFrameNs=$duration\n")
            }
            // Each return@forEach below skips only the current fps candidate and continues with
            // the next.
            val modes = buildList {
                VideoAspect.entries.forEach { aspect ->
                    VideoQuality.entries.forEach { quality ->
                        listOf(24, 25, 30, 50, 60).forEach { fps ->
                            val label = "${aspect.label}/${quality.label}/$fps"
                            // Picks the narrowest AE range whose upper bound equals fps. For 30,
                            // [30,30] (width 0) beats [15,30].
                            val aeFpsRange = fpsRanges
                                .filter { it.upper == fps }
                                .minByOrNull { it.upper - it.lower }
                            if (aeFpsRange == null) {
                                diagnostics.append("$label rejected: no AE range ending at $fps\n")
                                return@forEach
                            }
                            val size = aspect.dimensions(quality.shortEdge)
                            // The target size is tried unrotated first, across encoders in list
                            // order.
                            val directPair = encoders.firstOrNull {
                                it.second.videoCapabilities?.areSizeAndRateSupported(
                                    size.width,
                                    size.height,
                                    fps.toDouble(),
                                ) == true
                            }
                            // Portrait sizes may only be supported by encoding landscape and rotating.
                            val rotatedPair = if (directPair == null && size.height > size.width) {
                                // The swapped size is tried only for portrait sizes that no
                                // encoder accepts directly. The mode is then recorded with
                                // rotateEncoding set.
                                encoders.firstOrNull {
                                    // Width and height are swapped so the encoder is asked about
                                    // the landscape equivalent.
                                    it.second.videoCapabilities?.areSizeAndRateSupported(
                                        size.height,
                                        size.width,
                                        fps.toDouble(),
                                    ) == true
                                }
                            } else {
                                null
                            }
                            val encoderPair = directPair ?: rotatedPair
                            val encoder = encoderPair?.first
                            if (encoder == null) {
                                diagnostics.append("$label rejected: AVC/HEVC encoder size/rate\n")
                                return@forEach
                            }
                            // Input sizes are judged orientation-free by their short and long
                            // sides. For shortEdge 1080, 1080*16/9 = 1920, so 1920x1080 passes and
                            // 1440x1080 fails.
                            val inputSize = inputSizes
                                .filter {
                                    minOf(it.width, it.height) >= quality.shortEdge &&
                                        maxOf(it.width, it.height) >= quality.shortEdge * 16 / 9
                                }
                                .filter { input ->
                                    val duration = map.getOutputMinFrameDuration(
                                        SurfaceTexture::class.java,
                                        input,
                                    )
                                    // 0 means unknown; otherwise the frame duration must allow the target fps.
                                    duration == 0L || duration in 1..(1_000_000_000L / fps + 1_000L)
                                }
                                .minByOrNull { it.width.toLong() * it.height }
                            if (inputSize == null) {
                                diagnostics.append("$label rejected: camera input size/minimum frame duration\n")
                                return@forEach
                            }
                            diagnostics.append("$label accepted input=$inputSize encoder=$encoder rotated=${rotatedPair != null}\n")
                            // encoder holds the MediaRecorder constant, not the codec info.
                            // rotateEncoding is set only when the swapped size was the one
                            // accepted.
                            add(
                                CameraVideoMode(
                                    aspect = aspect,
                                    quality = quality,
                                    fps = fps,
                                    input = inputSize,
                                    exposureRange = aeFpsRange,
                                    encoder = encoder,
                                    rotateEncoding = rotatedPair != null,
                                ),
                            )
                        }
                    }
                }
            }
            // Overwrites the file for this facing on every call; write failures are swallowed so
            // probing still returns.
            runCatching {
                File(
                    context.filesDir,
                    "camera-capabilities-${if (frontFacing) "front" else "back"}.txt",
                ).writeText(diagnostics.toString())
            }
            Log.i(
                "CameraVideoCaps",
                "camera=$id sizes=$inputSizes fps=${fpsRanges.toList()} modes=${
                    modes.map { "${it.aspect.label}/${it.quality.label}/${it.fps}/codec=${it.encoder}" }
                }",
            )
            // The facing flag is stored as given; the id is the camera chosen above, not
            // necessarily the only one with that facing.
            return CameraVideoCapabilities(
                id = id,
                sensorRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90,
                front = frontFacing,
                realtimeTimestamps = characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                ) == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
                modes = modes,
            )
        }
    }
}
