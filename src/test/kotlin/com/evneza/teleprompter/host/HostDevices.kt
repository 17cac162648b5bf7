/*
 * Sets up the Robolectric host's devices for the app under test. registerCamerasAndEncoder adds
 * two cameras to the shadow CameraManager and an AVC encoder to the shadow codec list.
 * pacedSilentMicrophone installs an AudioRecord source that hands back zeros at a real
 * microphone's pace. Both change Robolectric's shared shadow state, so only lookups made after
 * these calls see the devices.
 */
package com.evneza.teleprompter.host

import android.app.Application
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.util.Range
import android.util.Size
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** A front (270°) and a back (90°) lens with 1080p/720p outputs at 30 fps, and an AVC level 4.1 encoder. */
internal fun registerCamerasAndEncoder(app: Application) {
    // Builds one lens's characteristics. Both lenses share the same fps ranges and PRIVATE-format
    // output sizes, and differ only in facing and sensor orientation.
    fun lens(facing: Int, rotation: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, rotation)
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
                .build(),
        )
    }
    // Cameras are added in this order, so the back lens has id "0" and the front lens "1".
    val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
    cameras.addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK, 90))
    cameras.addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT, 270))
    // COLOR_FormatSurface lets the encoder be fed from an input Surface. This encoder advertises a
    // single profile-level pair, High at level 4.1.
    val avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") })
        .setIsEncoder(true)
        .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 }))
        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
        .build()
    // The codec goes into the static ShadowMediaCodecList, not into app, under the name
    // "test.avc.encoder".
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(avc).build(),
    )
}

/**
 * A microphone in a quiet room: every blocking read returns silence once the time its samples
 * cover has passed, as a real microphone delivers its rate, instead of as fast as it is asked.
 */
internal fun pacedSilentMicrophone() = ShadowAudioRecord.setSourceProvider { record ->
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // Only the requested slice is zeroed; shorts outside offset until offset + size keep
            // their values.
            audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
            // sizeInShorts counts samples across all channels, so the sleep divides by rate times
            // channel count. For example, 320 shorts at 16,000 Hz mono sleep 320 × 10^9 / 16,000 =
            // 20,000,000 ns, which is 20 ms.
            TimeUnit.NANOSECONDS.sleep(sizeInShorts * 1_000_000_000L / (record.sampleRate * record.channelCount))
            // Each read reports the full request as delivered, so the caller never sees a short
            // read.
            return sizeInShorts
        }
    }
}
