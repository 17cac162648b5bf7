/*
 * Drives MainActivity under Robolectric through the consent gate, the crash record page and the
 * settings sub-pages, checking what a user would see by searching the texts on screen. Screens are
 * reached by tapping visible labels or test tags through ComposeTestKit. Launches of system
 * settings pages are read back from the shadow application's queue of started activities. Every
 * test first resets process state with ComposeTestKit.freshProcess. Tests that need the main
 * screen first store consent with ConsentStore.accept.
 */
package com.evneza.teleprompter

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.evneza.teleprompter.ComposeTestKit.idle
import com.evneza.teleprompter.ComposeTestKit.tap
import com.evneza.teleprompter.ComposeTestKit.tapTag
import com.evneza.teleprompter.ComposeTestKit.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Consent, crash record and settings pages, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class GateAndSettingsTest {
    /**
     * Runs before each test, so the assertions about remembered consent and an empty crash record
     * start from the state freshProcess leaves.
     */
    @Before
    fun freshProcess() = ComposeTestKit.freshProcess()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, and idle() then lets the
     * composition settle so texts() sees the first screen.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Matches a substring of any shown text, and the failure message lists every text on screen so
     * a missing label is easy to find.
     */
    private fun assertShown(text: String) = assertTrue("\"$text\" not in ${texts()}", texts().any { text in it })

    @Test
    fun consentDeclineClosesAcceptStartsAndIsRemembered() {
        val first = start()
        // Declining must finish the activity and leave consent unstored.
        tap("暂不使用")
        assertTrue(first.isFinishing)
        assertFalse(ConsentStore.accepted(app))

        // A new activity on the same application shows the gate again because nothing was
        // accepted, and the accept label is tapped there.
        val second = start()
        tap("同意并继续使用")
        assertTrue(ConsentStore.accepted(app))
        assertTrue(texts(second.window.decorView).none { "同意并继续使用" in it })

        // A third launch must skip the gate too, which shows acceptance was stored and not only
        // applied to the second activity.
        val third = start()
        assertTrue(texts(third.window.decorView).none { "同意并继续使用" in it })
    }

    @Test
    fun crashIsRecordedThenShownCopiedAndCleared() {
        // The JVM-wide handler is saved here and restored in finally, so the handler that
        // PromptApp.onCreate installs does not outlive this test.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // A no-op previous handler keeps CrashGuard from ending the test JVM.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            (app as PromptApp).onCreate()
            // Calling the handler that onCreate left in place delivers an uncaught exception for
            // this thread directly, the way a real crash would reach it.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        ConsentStore.accept(app)
        start()
        // The next launch reports the recorded crash on the home screen, and it is dismissed
        // before settings is opened.
        assertShown("上次异常退出")
        tap("知道了")
        tapTag("home-settings")
        assertShown("有一次异常")
        tapTag("settings-crash")
        assertShown("IllegalStateException: boom")
        tap("复制")
        // The copy button must have put the crash text on the system clipboard as the first item
        // of the primary clip.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue("boom" in clip)
        tap("清除记录")
        assertShown("目前没有异常记录。")
        // Clearing empties both the page and the stored record.
        assertNull(CrashGuard.lastCrash(app))
    }

    @Test
    fun settingsPagesOpenAndGoBack() {
        ConsentStore.accept(app)
        val activity = start()
        tapTag("home-settings")
        // Each settings row is paired with a text that appears only on its sub-page, and after
        // each visit the back tag must bring back the main page, recognized by its update-check
        // row.
        for ((tag, marker) in listOf(
            "settings-privacy" to "我们收集什么",
            "settings-background" to "允许后台耗电",
            "settings-crash" to "目前没有异常记录。",
            "settings-version" to "当前",
        )) {
            tapTag(tag)
            // This is an exact match against a whole text, unlike assertShown.
            assertTrue(marker in texts())
            tapTag("settings-back")
            assertShown("检查更新")
        }
        // System back on a sub-page also returns to the main page.
        tapTag("settings-privacy")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertShown("检查更新")

        tapTag("settings-background")
        // The guide buttons are tapped in order and each launched intent is taken from the shadow
        // queue, so started[i] belongs to the i-th tag.
        val started = listOf("guide-battery", "guide-autostart", "guide-overlay", "guide-follow", "guide-app-details")
            .map { tapTag(it); shadowOf(app).nextStartedActivity }
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started[0].action)
        // For auto-start only an explicit component is checked, not an action.
        assertTrue(started[1].component != null)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started[2].action)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started[3].action)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[4].action)
    }

    @Test
    fun missingSystemPageIsSurvivedAndAutoStartFallsBackToAppDetails() {
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, so this checks that openAccessibility survives that and starts nothing.
        shadowOf(app).checkActivities(true)
        BackgroundGuide.openAccessibility(app)
        assertNull(shadowOf(app).nextStartedActivity)

        // Only the app-details intent is made resolvable, so openAutoStart must fall back to it.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            details,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } },
        )
        BackgroundGuide.openAutoStart(app)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
