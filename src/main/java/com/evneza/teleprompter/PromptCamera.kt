/*
 * Drives a camera2 pipeline whose frames go only to a CameraVideoRenderer, which draws them to the
 * TextureView preview and, while recording, to a MediaRecorder surface. open resolves the
 * requested settings against the device's capabilities, builds the renderer, opens the camera
 * through a coroutine bridge, then configures a repeating record request. start relies on the
 * capabilities and renderer that open sets, so it must follow a successful open. stopVideo ends a
 * recording and close releases everything. The closed and recording flags guard these calls across
 * suspend points.
 */
package com.evneza.teleprompter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The missing-permission lint check is suppressed for openCamera, so callers must already hold the
 * camera permission.
 */
@SuppressLint("MissingPermission")
class PromptCamera(
    private val context: Context,
    private val preview: TextureView,
    private val onPreviewAspect: (Float) -> Unit = {},
    private val onSettings: (CameraVideoCapabilities, CameraVideoSettings) -> Unit = { _, _ -> }
) : AutoCloseable {
    // Camera callbacks and the repeating request run on the main looper, so these fields are read
    // and written on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    private var settings = CameraVideoSettings.load(context)
    private var size = Size(1280, 720)
    private var rotation = 90
    private var front = true
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var recorder: MediaRecorder? = null
    private var renderer: CameraVideoRenderer? = null
    private var capabilities: CameraVideoCapabilities? = null
    // Device orientation in degrees; it stays fixed while recording.
    private var orientation = 0
    private var startNanos = 0L
    var recording = false
        private set
    private var closed = false

    // Uses the renderer's first frame timestamp when it is positive, otherwise startNanos, which
    // stays 0 until start runs.
    val videoOriginNanos: Long
        get() = renderer?.firstVideoFrameNanos?.takeIf { it > 0L } ?: startNanos

    val renderFailure: Throwable?
        get() = renderer?.failure

    // Releases any previous session, camera and renderer first, so calling it again, for example
    // to switch facing, replaces them.
    suspend fun open(frontFacing: Boolean, requested: CameraVideoSettings = settings) {
        check(!closed) { "相机已关闭" }
        check(!recording)
        session?.close(); session = null
        camera?.close(); camera = null
        renderer?.close(); renderer = null
        val manager = checkNotNull(context.getSystemService(CameraManager::class.java))
        val info = CameraVideoCapabilities.read(context, frontFacing)
        capabilities = info
        settings = info.resolve(requested)
        // Throws NoSuchElementException if no mode of the capabilities matches the resolved
        // settings.
        val mode = info.modes.first { it.matches(settings) }
        val id = info.id
        front = info.front
        rotation = info.sensorRotation
        size = mode.input
        onPreviewAspect(settings.aspect.ratio)
        preview.setTransform(Matrix())
        // Throws IllegalStateException if the TextureView has no SurfaceTexture yet.
        val texture = checkNotNull(preview.surfaceTexture)
        val previewSurface = Surface(texture)
        renderer = CameraVideoRenderer(
            previewSurface,
            size,
            settings,
            relativeRotation(),
            info.realtimeTimestamps,
            info.sensorRotation,
            mode.rotateEncoding
        )

        // Each callback resumes at most once; a device delivered after close or cancellation is
        // closed here so it is not left open.
        camera = suspendCancellableCoroutine { continuation ->
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    if (continuation.isActive && !closed) continuation.resume(device)
                    else { device.close(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("相机已关闭")) }
                }

                override fun onDisconnected(device: CameraDevice) {
                    device.close(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("相机连接中断"))
                }

                override fun onError(device: CameraDevice, error: Int) {
                    device.close(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("相机不可用（$error）"))
                }
            }, handler)
        }
        // Runs after camera is assigned, because configure reads it.
        configure()
        onSettings(info, settings)
    }

    fun updatePreviewTransform() {
        preview.setTransform(Matrix())
    }

    // Ignored while recording, so rotation cannot change partway through a file.
    fun updateOrientation(degrees: Int) {
        if (!recording) {
            orientation = degrees
            renderer?.updateRotation(relativeRotation())
        }
    }

    // The front camera is mirrored, so the device orientation is added instead of subtracted.
    private fun relativeRotation(): Int =
        (rotation - orientation * (if (front) -1 else 1) + 360) % 360

    // Targets only the renderer's input surface, so starting or stopping a recording needs no new
    // session.
    private suspend fun configure() {
        session?.close()
        val device = checkNotNull(camera)
        val renderer = checkNotNull(renderer)
        val surfaces = listOf(renderer.inputSurface)
        session = suspendCancellableCoroutine { continuation ->
            device.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(value: CameraCaptureSession) {
                        if (continuation.isActive && !closed) continuation.resume(value)
                        else { value.close(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("相机已关闭")) }
                    }

                    override fun onConfigureFailed(value: CameraCaptureSession) {
                        value.close(); if (continuation.isActive) continuation.resumeWithException(IllegalStateException("无法配置拍摄画面"))
                    }
                },
                handler
            )
        }
        // The auto-exposure frame-rate range comes from the same matched mode that open used.
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            surfaces.forEach { addTarget(it) }
            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, checkNotNull(capabilities).modes.first { it.matches(settings) }.exposureRange)
        }.build()
        session!!.setRepeatingRequest(request, null, handler)
    }

    suspend fun start(video: File) {
        check(!recording)
        val mediaRecorder = MediaRecorder()
        recorder = mediaRecorder
        try {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            val mode = checkNotNull(capabilities).modes.first { it.matches(settings) }
            mediaRecorder.setVideoEncoder(mode.encoder)
            // Encoder dimensions are swapped for rotated modes: 1920x1080 settings give a
            // 1080x1920 encoder size, paired with orientation hint 90.
            val width = if (mode.rotateEncoding) settings.dimensions.height else settings.dimensions.width
            val height = if (mode.rotateEncoding) settings.dimensions.width else settings.dimensions.height
            mediaRecorder.setVideoSize(width, height)
            mediaRecorder.setVideoFrameRate(settings.fps)
            // Bitrate scales with fps relative to 30 and is capped, computed as Long to avoid Int
            // overflow: 20,000,000 at 60 fps gives 40,000,000, while 120 fps reaches the
            // 80,000,000 cap.
            mediaRecorder.setVideoEncodingBitRate(
                (settings.quality.bitrate.toLong() * settings.fps / 30)
                    .coerceAtMost(80_000_000L)
                    .toInt()
            )
            mediaRecorder.setOrientationHint(if (mode.rotateEncoding) 90 else 0)
            mediaRecorder.setOutputFile(video.path)
            mediaRecorder.prepare()
            // Taken just before MediaRecorder.start; videoOriginNanos falls back to it.
            startNanos = SystemClock.elapsedRealtimeNanos()
            mediaRecorder.start()
            // recording is set only after the renderer starts feeding the recorder, so any failure
            // leaves it false.
            checkNotNull(renderer).startRecording(mediaRecorder.surface)
            recording = true
        } catch (error: Throwable) {
            // On failure, the renderer stops feeding the recorder surface, the recorder is
            // released and cleared, and the error is rethrown.
            runCatching { renderer?.stopRecording() }
            mediaRecorder.release()
            recorder = null
            throw error
        }
    }

    fun stopVideo() {
        if (!recording) return
        // Clearing the flag first makes repeated calls return early; the renderer stops drawing
        // before the recorder stops, and finally releases the recorder even if stop throws.
        recording = false
        renderer?.stopRecording()
        try {
            recorder?.stop()
        } finally {
            recorder?.release()
            recorder = null
        }
    }

    suspend fun resumePreview() {
        // Throws IllegalStateException when the renderer has reported a failure.
        check(renderer?.failure == null) { "预览中断，请重新进入拍摄" }
    }

    override fun close() {
        // Set first so open or configure callbacks still pending close the device or session they
        // receive.
        closed = true
        // runCatching keeps a failing stop from blocking the rest of the teardown.
        runCatching { stopVideo() }
        session?.close(); session = null
        camera?.close(); camera = null
        renderer?.close(); renderer = null
        recorder?.release(); recorder = null
    }
}
