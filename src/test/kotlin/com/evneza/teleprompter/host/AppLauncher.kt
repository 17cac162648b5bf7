package com.evneza.teleprompter.host

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.TextureView
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityManager
import com.evneza.teleprompter.ComposeTestKit
import com.evneza.teleprompter.FloatingPrompterService
import com.evneza.teleprompter.MainActivity
import com.evneza.teleprompter.PromptAccessibilityService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of starting the app: boots PromptApp and MainActivity as the manifest names
 * them, with native graphics, the permissions granted, two cameras and a microphone, then plays the
 * user's steps (`app.taps`, separated by `|`): a text or test tag is touched with a finger,
 * `{type}` types the next text of `app.type` (also separated by `|`) into the focused field,
 * `{drag X DX DY}` drags a finger from X by DX, DY dp, `{back}` presses the back key, `{crash}`
 * crashes the app as `adb shell am crash` does (the user then opens it again), `{wait N}` lets N
 * seconds pass, and `tag=value` sets a slider.
 * After each step it starts what the app asked the system to start (activities, services), prints
 * the texts of every window, and at the end writes a PNG of the screen: every window at its place.
 * Not a unit test (no Test suffix): started by [main] / `mvn -Prun test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    shadows = [
        ShadowAudioRecordingMonitorImpl::class, ShadowEGL14::class, ShadowGLES20::class,
        ShadowHostMediaMuxer::class, ShadowHostMediaExtractor::class, ShadowHostMediaRecorder::class, ShadowBlankTextureView::class,
    ],
)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppLauncher {
    private val activities = mutableListOf<ActivityController<out Activity>>()

    /** Set by [system] when the app's process has crashed. */
    @Volatile
    private var crashed = false

    /**
     * Android's last-resort handler of the app's process, installed before the app is created (so
     * the application is made lazily), which the app's own handler hands on to: the process ends.
     */
    private val system = Thread.UncaughtExceptionHandler { thread, error ->
        println("[app] 口播提词器 has stopped: $error (thread ${thread.name})")
        crashed = true
    }

    @Test
    fun launch() {
        val out = File(System.getProperty("app.screenshot", "target/screenshot.png")).absoluteFile
        val typed = System.getProperty("app.type", "").split('|')
        val steps = System.getProperty("app.taps", "").split('|').filter(String::isNotBlank).toMutableList()
        if (typed.any(String::isNotEmpty) && "{type}" !in steps) steps += "{type}"
        Thread.setDefaultUncaughtExceptionHandler(system)
        // The user allows what the app asks for: microphone, camera, notifications and the overlay.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        ShadowSettings.setCanDrawOverlays(true)
        registerCamerasAndEncoder(app)
        pacedSilentMicrophone()
        // Frames come at the display's pace as time passes, so an animation ends instead of
        // running again and again at the same instant.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(ComposeTestKit.FRAME_MILLIS))
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        report("start")
        var typedSteps = 0
        for (step in steps) {
            val slider = step.substringAfter('=', "").toFloatOrNull()
            val wait = if (step.startsWith("{wait ")) step.removePrefix("{wait ").removeSuffix("}").trim().toInt() else null
            // {drag X DX DY}: X may hold spaces, such as 小 12.
            val drag = if (step.startsWith("{drag ")) step.removePrefix("{drag ").removeSuffix("}").trim().split(Regex("\\s+")) else null
            val text = if (step == "{type}") typed.getOrElse(typedSteps++) { typed.last() } else null
            when {
                text != null -> ComposeTestKit.type(text)
                step == "{back}" -> pressBack()
                step == "{crash}" -> crash()
                wait != null -> Unit
                drag != null -> ComposeTestKit.drag(drag.dropLast(2).joinToString(" "), drag[drag.size - 2].toFloat(), drag.last().toFloat())
                slider != null -> ComposeTestKit.setProgress(step.substringBefore('='), slider)
                else -> ComposeTestKit.tap(step, touch = true)
            }
            settle(wait ?: 1)
            if (crashed) reopenAfterCrash()
            report(if (text != null) "type \"$text\"" else "\"$step\"")
            if (ComposeTestKit.windows().isEmpty()) {
                println("[app] the app closed its last window")
                return
            }
        }
        screenshot(out)
    }

    /**
     * Lets [seconds] pass and starts the activities and services the app asks for, as Android
     * would, until it asks for none; finished activities are destroyed, and their windows go.
     */
    private fun settle(seconds: Int = 1) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var steps = seconds * 20
        do {
            // Both clocks move on: real time for the app's worker threads, the looper's for its delays.
            repeat(steps) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            steps = 20
            val services = generateSequence { app.nextStartedService }.toList()
            for (intent in services) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            // Robolectric keeps one queue of started activities for the whole app.
            val requests = generateSequence { app.nextStartedActivity }.toList()
            for (intent in requests) {
                val name = intent.component?.className
                if (name != null && name.startsWith(MainActivity::class.java.`package`!!.name)) {
                    // A new task that clears the old one finishes the task's activities first.
                    if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.forEach { it.get().finish() }
                    destroyFinished()
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
                } else if (intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS) {
                    println("[app] system accessibility settings: the user turns on 口播提词器 and comes back")
                    enableFollowService()
                    shadowOf(activities.last().get()).receiveResult(intent, Activity.RESULT_CANCELED, null)
                } else {
                    println("[app] asks the system for ${intent.action ?: name}${intent.data?.let { " $it" }.orEmpty()}")
                }
            }
            destroyFinished()
        } while (services.isNotEmpty() || requests.isNotEmpty() || deliverSurfaces())
    }

    /** The system gives a laid-out TextureView its surface once it is first drawn, which the host never does. */
    private fun deliverSurfaces(): Boolean {
        val waiting = ComposeTestKit.windows().flatMap { ComposeTestKit.viewsOf(it, TextureView::class.java) }.filter { !it.isAvailable && it.width > 0 }
        for (view in waiting) {
            view.setSurfaceTexture(SurfaceTexture(0))
            view.surfaceTextureListener?.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        }
        return waiting.isNotEmpty()
    }

    private fun destroyFinished() {
        for (finished in activities.filter { it.get().isFinishing }) {
            finished.pause().stop().destroy()
            activities -= finished
        }
    }

    /**
     * What `adb shell am crash` does: the system has the app's main thread throw, and the exception,
     * leaving the looper, goes to the thread's uncaught-exception handler.
     */
    private fun crash() {
        val thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
        val binder = thread.javaClass.getMethod("getApplicationThread").invoke(thread)
        val byAdb = Class.forName("android.app.RemoteServiceException\$CrashedByAdbException").getField("TYPE_ID").getInt(null)
        binder.javaClass.getMethod("scheduleCrash", String::class.java, Int::class.javaPrimitiveType, Bundle::class.java)
            .apply { isAccessible = true }.invoke(binder, "shell-induced crash", byAdb, null)
        try {
            ComposeTestKit.idle()
        } catch (error: Throwable) {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, error)
        }
    }

    /**
     * After a crash the process dies with its windows, and no callback runs; the user then opens
     * the app again: a fresh process creates the application and the launcher activity.
     */
    private fun reopenAfterCrash() {
        crashed = false
        ComposeTestKit.windows().forEach { WindowManagerGlobal.getInstance().removeView(it, true) }
        activities.clear()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // What the dead process asked the system to start goes with it.
        generateSequence { app.nextStartedActivity }.count()
        generateSequence { app.nextStartedService }.count()
        ReflectionHelpers.setStaticField(FloatingPrompterService::class.java, "running", null)
        ComposeTestKit.freshProcess()
        Thread.setDefaultUncaughtExceptionHandler(system)
        RuntimeEnvironment.getApplication().onCreate()
        println("[app] the user opens 口播提词器 again")
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** The back key goes to the top window that takes keys: a dialog or menu, else the top activity. */
    private fun pressBack() {
        val window = ComposeTestKit.windows().last {
            (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        ComposeTestKit.idle()
    }

    /** Draws every window at its place on the screen, in the order the window manager holds them. */
    private fun screenshot(out: File) {
        val screen = RuntimeEnvironment.getApplication().resources.displayMetrics
        val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in ComposeTestKit.windows()) {
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            val place = ComposeTestKit.windowPlace(window)
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screen ${bitmap.width}x${bitmap.height} written to $out")
    }

    /** What Android does once the user enables the accessibility service: lists it and connects it. */
    private fun enableFollowService() {
        val app = RuntimeEnvironment.getApplication()
        val info = AccessibilityServiceInfo()
        AccessibilityServiceInfo::class.java.getMethod("setResolveInfo", ResolveInfo::class.java).invoke(
            info,
            ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply {
                    packageName = app.packageName
                    name = PromptAccessibilityService::class.java.name
                }
            },
        )
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        val service = Robolectric.setupService(PromptAccessibilityService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    private fun report(step: String) {
        println("[app] after $step:")
        ComposeTestKit.windows().forEachIndexed { index, window ->
            println("[app]   window $index (${window.javaClass.simpleName}): ${ComposeTestKit.texts(window)}")
        }
    }
}
