package com.evneza.teleprompter.host

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Host stand-in for the phone's GPU, which the JVM host lacks (its EGL leaves EGL14's constants
 * null): EGL hands out handles and reports success, and shaders compile and link, so the app's
 * camera renderer sets up and the camera screen opens. Nothing is drawn, and the host's camera
 * delivers no frames. Enable with `@Config(shadows = [ShadowEGL14::class, ShadowGLES20::class])`.
 */

/** EGL with one display and one config; contexts and window surfaces get fresh handles. */
@Implements(EGL14::class)
class ShadowEGL14 {
    companion object {
        private val handles = AtomicLong()

        private fun <T> handle(type: Class<T>, value: Long = handles.incrementAndGet()): T =
            type.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(value)

        @Implementation
        @JvmStatic
        fun _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = handle(EGLContext::class.java, 0)
            EGL14.EGL_NO_DISPLAY = handle(EGLDisplay::class.java, 0)
            EGL14.EGL_NO_SURFACE = handle(EGLSurface::class.java, 0)
        }

        @Implementation
        @JvmStatic
        fun eglGetDisplay(displayId: Int): EGLDisplay = handle(EGLDisplay::class.java, 1)

        @Implementation
        @JvmStatic
        fun eglInitialize(display: EGLDisplay, major: IntArray, majorOffset: Int, minor: IntArray, minorOffset: Int) = true

        @Implementation
        @JvmStatic
        fun eglChooseConfig(
            display: EGLDisplay,
            attributes: IntArray,
            attributesOffset: Int,
            configs: Array<EGLConfig?>,
            configsOffset: Int,
            configSize: Int,
            count: IntArray,
            countOffset: Int,
        ): Boolean {
            configs[configsOffset] = handle(EGLConfig::class.java, 1)
            count[countOffset] = 1
            return true
        }

        @Implementation
        @JvmStatic
        fun eglCreateContext(display: EGLDisplay, config: EGLConfig, shared: EGLContext, attributes: IntArray, offset: Int): EGLContext =
            handle(EGLContext::class.java)

        @Implementation
        @JvmStatic
        fun _eglCreateWindowSurface(display: EGLDisplay, config: EGLConfig, window: Any?, attributes: IntArray, offset: Int): EGLSurface =
            handle(EGLSurface::class.java)

        @Implementation
        @JvmStatic
        fun eglMakeCurrent(display: EGLDisplay, draw: EGLSurface, read: EGLSurface, context: EGLContext) = true
    }
}

/** Every shader compiles and every program links. */
@Implements(GLES20::class)
class ShadowGLES20 {
    companion object {
        @Implementation
        @JvmStatic
        fun glGetShaderiv(shader: Int, name: Int, params: IntArray, offset: Int) {
            params[offset] = GLES20.GL_TRUE
        }

        @Implementation
        @JvmStatic
        fun glGetProgramiv(program: Int, name: Int, params: IntArray, offset: Int) {
            params[offset] = GLES20.GL_TRUE
        }
    }
}
