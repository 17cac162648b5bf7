package com.evneza.teleprompter.host

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.evneza.teleprompter.ComposeTestKit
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * The host's part of starting the app: boots PromptApp and MainActivity as the manifest names
 * them, with native graphics and the permissions granted, then plays the user's touches: each text of `app.taps` (separated
 * by `|`) is tapped in order, and `app.type` is typed into the focused field at the step
 * `{type}` (or after the last tap). After each step it starts what the app asked the system to
 * start (activities, services), prints the texts of every window, and at the end writes a PNG of
 * the top activity's window. Not a unit test (no Test suffix): started by [main] / `mvn -Prun test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowAudioRecordingMonitorImpl::class])
class AppLauncher {
    private val activities = mutableListOf<Activity>()

    @Test
    fun launch() {
        val out = File(System.getProperty("app.screenshot", "target/screenshot.png")).absoluteFile
        val typed = System.getProperty("app.type", "")
        val steps = System.getProperty("app.taps", "").split('|').filter(String::isNotBlank).toMutableList()
        if (typed.isNotEmpty() && "{type}" !in steps) steps += "{type}"
        // The user allows what the app asks for: microphone, camera, notifications and the overlay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        ShadowSettings.setCanDrawOverlays(true)
        activities += Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        report("start")
        for (step in steps) {
            if (step == "{type}") ComposeTestKit.type(typed) else ComposeTestKit.tap(step)
            settle()
            report(if (step == "{type}") "type \"$typed\"" else "tap \"$step\"")
        }
        val decor = activities.last { !it.isFinishing }.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] window ${decor.width}x${decor.height} written to $out")
    }

    /** Lets the app run and starts the activities and services it asks for, as Android would, until it asks for none. */
    private fun settle() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        do {
            // Both clocks move on: real time for the app's worker threads, the looper's for its delays.
            repeat(20) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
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
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
                } else if (intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS) {
                    println("[app] system accessibility settings: the user turns on 口播提词器 and comes back")
                    enableFollowService()
                    shadowOf(activities.last { !it.isFinishing }).receiveResult(intent, Activity.RESULT_CANCELED, null)
                } else {
                    println("[app] asks the system for ${intent.action ?: name}")
                }
            }
        } while (services.isNotEmpty() || requests.isNotEmpty())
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
