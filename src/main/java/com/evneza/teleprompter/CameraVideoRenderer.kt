/*
 * Draws camera frames to a preview window and, while recording, to an encoder surface, using one
 * dedicated OpenGL ES 2 thread. The constructor runs `initialize` on that thread through `onGl`. A
 * producer writes into `inputSurface`, and each frame-available callback runs `renderFrame`. That
 * method latches the image into an external texture, draws to the recording surface when one
 * exists, then draws to the preview. `startRecording` and `stopRecording` add or remove the
 * recording surface, and `close` tears down all EGL state and releases the preview surface. EGL
 * and GL state is touched only on the handler thread; `firstVideoFrameNanos` and `failure` are
 * volatile so other threads can read them.
 */
package com.evneza.teleprompter

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
internal class CameraVideoRenderer(
    private val previewSurface: Surface,
    private val inputSize: Size,
    private val settings: CameraVideoSettings,
    rotation: Int,
    private val realtimeTimestamps: Boolean,
    private val producerSensorRotation: Int? = null,
    private val rotateEncoding: Boolean = false,
) : AutoCloseable {
    /**
     * The EGL context is current only on this thread, so every GL call is posted here through
     * `handler`.
     */
    private val thread = HandlerThread("CameraVideoGL").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Set inside `close` on the GL thread, so any frame callback already queued after teardown
     * returns without touching released objects.
     */
    private var closed = false
    private lateinit var config: EGLConfig
    private var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext = EGL14.EGL_NO_CONTEXT
    private var previewEgl: EGLSurface = EGL14.EGL_NO_SURFACE
    private var recordingEgl: EGLSurface = EGL14.EGL_NO_SURFACE
    private lateinit var texture: SurfaceTexture
    lateinit var inputSurface: Surface
        private set
    private var textureId = 0
    private var program = 0
    private val textureMatrix = FloatArray(16)
    /**
     * Holds a full-screen quad in triangle-strip order, 4 vertices × 2 floats × 4 bytes = 32
     * bytes; position is reset to 0 so the attribute pointer reads from the first vertex.
     */
    private val vertices = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)); position(0)
    }
    /**
     * Refilled on every `draw` with the 8 texture coordinates chosen for that target.
     */
    private val coordinates = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * Display rotation in degrees; it changes only through `updateRotation` while nothing is
     * recording.
     */
    private var angle = rotation
    /**
     * Nanosecond timestamp of the last frame sent to the encoder; 0 means none yet in this
     * recording.
     */
    private var lastVideoTime = 0L
    @Volatile var firstVideoFrameNanos = 0L
        private set
    /**
     * Holds the first error from `renderFrame`; once set, no more frames are drawn and
     * `startRecording` refuses to start.
     */
    @Volatile var failure: Throwable? = null
        private set

    /**
     * If setup fails partway, `close` releases whatever was created, including `previewSurface`,
     * before the error propagates.
     */
    init {
        try {
            onGl { initialize() }
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Runs `block` on the GL thread and blocks the caller until it finishes, rethrowing its
     * exception on the caller's thread. Called from the GL thread itself, the wait would block the
     * looper and end in the timeout.
     */
    private fun <T> onGl(block: () -> T): T {
        val done = CountDownLatch(1)
        var result: Result<T>? = null
        // `post` returns false once the looper has quit, for example after `close`.
        if (!handler.post { result = runCatching(block); done.countDown() }) {
            throw IllegalStateException("画面处理线程已停止")
        }
        // On timeout the block may still run later on the GL thread.
        if (!done.await(8, TimeUnit.SECONDS)) throw IllegalStateException("画面处理超时")
        return checkNotNull(result).getOrThrow()
    }

    @Suppress("DEPRECATION")
    private fun initialize() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 0))
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // The config is marked `EGL_RECORDABLE_ANDROID`, so the same config also serves the
        // encoder surface created in `startRecording`.
        check(EGL14.eglChooseConfig(display, intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        ), 0, configs, 0, 1, count, 0) && count[0] > 0)
        config = checkNotNull(configs[0])
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        check(context != EGL14.EGL_NO_CONTEXT)
        previewEgl = createWindow(previewSurface)
        // A context must be current before the texture and program can be created.
        makeCurrent(previewEgl)
        textureId = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        // Camera frames from a `SurfaceTexture` arrive as external images, so the texture uses the
        // OES external target rather than `GL_TEXTURE_2D`.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        listOf(GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR, GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR)
            .forEach { (parameter, value) -> GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, parameter, value) }
        listOf(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_TEXTURE_WRAP_T).forEach {
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, it, GLES20.GL_CLAMP_TO_EDGE)
        }
        val vertex = shader(GLES20.GL_VERTEX_SHADER, """
            attribute vec2 position;
            attribute vec2 uv;
            varying vec2 coordinate;
            void main() { gl_Position = vec4(position, 0.0, 1.0); coordinate = uv; }
            """.trimIndent())
        val fragment = shader(GLES20.GL_FRAGMENT_SHADER, """
            #extension GL_OES_EGL_image_external : require
            precision highp float;
            uniform samplerExternalOES image;
            uniform mat4 textureMatrix;
            varying vec2 coordinate;
            void main() {
                gl_FragColor = texture2D(image, (textureMatrix * vec4(coordinate, 0.0, 1.0)).xy);
            }
            """.trimIndent())
        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, vertex)
            GLES20.glAttachShader(it, fragment)
            GLES20.glLinkProgram(it)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, linked, 0)
            check(linked[0] != 0) { GLES20.glGetProgramInfoLog(it) }
            // The shaders are deleted after linking; the linked program keeps working without
            // them.
            GLES20.glDeleteShader(vertex)
            GLES20.glDeleteShader(fragment)
        }
        texture = SurfaceTexture(textureId).apply {
            setDefaultBufferSize(inputSize.width, inputSize.height)
            // Passing `handler` makes `renderFrame` run on the GL thread where the context lives.
            setOnFrameAvailableListener({ renderFrame() }, handler)
        }
        inputSurface = Surface(texture)
    }

    private fun shader(type: Int, source: String): Int = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source); GLES20.glCompileShader(it)
        val compiled = IntArray(1); GLES20.glGetShaderiv(it, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { GLES20.glGetShaderInfoLog(it) }
    }

    private fun createWindow(surface: Surface): EGLSurface {
        val created = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (created == EGL14.EGL_NO_SURFACE) throw IllegalStateException("无法创建拍摄画面")
        return created
    }

    private fun makeCurrent(surface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw IllegalStateException("无法切换拍摄画面")
        }
    }

    private fun renderFrame() {
        if (closed || failure != null) return
        runCatching {
            makeCurrent(previewEgl)
            val frame = texture
            // `updateTexImage` has to come first, because the transform matrix and timestamp
            // describe the image it just latched.
            frame.updateTexImage()
            frame.getTransformMatrix(textureMatrix)
            // Timestamps are in nanoseconds. At 30 fps the threshold is 900_000_000 / 30 =
            // 30_000_000 ns. A frame 20 ms after the last recorded one is only previewed, while
            // one 33 ms later is also recorded.
            val timestamp = frame.timestamp
            // Frames closer together than 90% of the target interval are not recorded.
            if (recordingEgl != EGL14.EGL_NO_SURFACE &&
                (lastVideoTime == 0L ||
                    timestamp - lastVideoTime >= 900_000_000L / settings.fps)
            ) {
                // Captured once per recording: the first frame's own timestamp when
                // `realtimeTimestamps` is true, otherwise the elapsed-realtime clock at draw time.
                if (firstVideoFrameNanos == 0L) {
                    firstVideoFrameNanos = if (realtimeTimestamps) {
                        timestamp
                    } else {
                        SystemClock.elapsedRealtimeNanos()
                    }
                }
                draw(recordingEgl)
                // The presentation time must be set before the swap so the encoder stamps this
                // frame with the camera timestamp.
                check(EGLExt.eglPresentationTimeANDROID(display, recordingEgl, timestamp))
                check(EGL14.eglSwapBuffers(display, recordingEgl))
                lastVideoTime = timestamp
            }
            draw(previewEgl)
            check(EGL14.eglSwapBuffers(display, previewEgl))
        }.onFailure {
            failure = it
            Log.e("CameraVideoGL", "Frame failed", it)
        }
    }

    private fun draw(target: EGLSurface) {
        makeCurrent(target)
        val width = IntArray(1); val height = IntArray(1)
        EGL14.eglQuerySurface(display, target, EGL14.EGL_WIDTH, width, 0)
        EGL14.eglQuerySurface(display, target, EGL14.EGL_HEIGHT, height, 0)
        // The full-surface viewport makes the clear blacken the whole target. The preview then
        // narrows the viewport to an aspect-fitted rectangle, while the recording keeps the full
        // surface.
        GLES20.glViewport(0, 0, width[0], height[0]); GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (target == previewEgl) {
            val viewport = VideoFrameGeometry.previewViewport(width[0], height[0], settings.aspect.ratio)
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        }
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "position")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "image"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureMatrix"), 1, false, textureMatrix, 0)
        coordinates.clear()
        // With a producer rotation, the angle passed on is relative to it. For example, angle 90
        // and sensor 270 give (90 − 270 + 360) % 360 = 180.
        val values = producerSensorRotation?.let {
            VideoFrameGeometry.producerCoordinates(
                inputSize.width,
                inputSize.height,
                textureMatrix,
                (angle - it + 360) % 360,
                settings.aspect.ratio,
                settings.mirror,
            )
        } ?: VideoFrameGeometry.coordinates(
            inputSize.width,
            inputSize.height,
            angle,
            settings.aspect.ratio,
            settings.mirror,
        )
        // Only the encoder target gets the rotated coordinates; the preview always uses `values`
        // unchanged.
        coordinates.put(if (rotateEncoding && target == recordingEgl) {
            VideoFrameGeometry.forRotatedEncoder(values)
        } else {
            values
        })
        coordinates.position(0)
        val uv = GLES20.glGetAttribLocation(program, "uv")
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, coordinates)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position); GLES20.glDisableVertexAttribArray(uv)
        // Any pending GL error throws here, and `renderFrame` records it as `failure`.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) error("画面处理失败")
    }

    /**
     * Asynchronous: the check runs later on the GL thread, and the new angle is dropped if a
     * recording is active then, so orientation stays fixed within one recording.
     */
    fun updateRotation(value: Int) {
        handler.post { if (recordingEgl == EGL14.EGL_NO_SURFACE) angle = value }
    }
    @Suppress("DEPRECATION")
    fun startRecording(surface: Surface) = onGl {
        failure?.let { throw IllegalStateException("画面不可用，请重新进入拍摄") }
        recordingEgl = createWindow(surface)
        lastVideoTime = 0L
        firstVideoFrameNanos = 0L
    }
    /**
     * The preview surface is made current before the recording surface is destroyed. Calling this
     * with no recording does nothing.
     */
    fun stopRecording() = onGl {
        if (recordingEgl != EGL14.EGL_NO_SURFACE) {
            makeCurrent(previewEgl); EGL14.eglDestroySurface(display, recordingEgl)
            recordingEgl = EGL14.EGL_NO_SURFACE
        }
    }

    /**
     * Returns early once the thread has ended. Errors during teardown are swallowed so the thread
     * is still quit.
     */
    override fun close() {
        if (!thread.isAlive) return
        runCatching { onGl {
            closed = true
            // The listener is cleared first so no frame callback touches the texture after it is
            // released. The `isInitialized` checks cover a `close` coming from a partially failed
            // `init`.
            if (this::texture.isInitialized) texture.setOnFrameAvailableListener(null)
            if (this::inputSurface.isInitialized) inputSurface.release()
            if (this::texture.isInitialized) texture.release()
            if (display != EGL14.EGL_NO_DISPLAY) {
                // GL objects can be deleted only while the context is current on a surface.
                if (context != EGL14.EGL_NO_CONTEXT && previewEgl != EGL14.EGL_NO_SURFACE) {
                    makeCurrent(previewEgl)
                    GLES20.glDeleteProgram(program)
                    GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                }
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                if (recordingEgl != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, recordingEgl)
                if (previewEgl != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, previewEgl)
                if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
                EGL14.eglReleaseThread()
            }
            // The renderer releases `previewSurface` itself, so callers must not keep using it
            // after `close`.
            previewSurface.release()
        } }
        // `quitSafely` lets messages already queued run first; later `onGl` calls fail because
        // `post` returns false.
        thread.quitSafely()
    }

}
