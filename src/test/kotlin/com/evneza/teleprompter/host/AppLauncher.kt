package com.evneza.teleprompter.host

import android.Manifest
import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import com.evneza.teleprompter.ComposeTestKit
import com.evneza.teleprompter.MainActivity
import java.io.File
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
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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

    /** Lets the app run, then starts the activities and services it asked for, as Android would. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(50)
            ComposeTestKit.idle()
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
            ComposeTestKit.idle()
        }
        val requests = generateSequence { app.nextStartedActivity } +
            activities.toList().asSequence().mapNotNull { shadowOf(it).nextStartedActivity }
        for (intent in requests.toList()) {
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            if (type.`package`?.name == MainActivity::class.java.`package`?.name) {
                activities += Robolectric.buildActivity(type, intent).setup().get()
            } else {
                println("[app] asks the system for ${intent.action ?: name}")
            }
        }
        ComposeTestKit.idle()
    }

    private fun report(step: String) {
        println("[app] after $step:")
        ComposeTestKit.windows().forEachIndexed { index, window ->
            println("[app]   window $index (${window.javaClass.simpleName}): ${ComposeTestKit.texts(window)}")
        }
    }
}
