/*
 * Runs the floating prompter end to end under Robolectric in uniform mode: FloatingPrompterService
 * started as the app starts it, its Compose overlay window, the edit and stop paths, and
 * PromptAccessibilityService as another overlay host. setUp gives each test a fresh process with
 * consent, microphone and overlay permissions and a three-line saved script; tearDown stops the
 * session, closes the shared controller and runs pending looper work. Tests start a session
 * through startSession, drive the overlay by text, tag and touch events, and read the controller
 * state, saved floating preferences and the window list. await polls the controller state, while
 * settle and frames move the main looper's clock.
 */
package com.evneza.teleprompter

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evneza.teleprompter.ComposeTestKit.idle
import com.evneza.teleprompter.ComposeTestKit.nodes
import com.evneza.teleprompter.ComposeTestKit.tap
import com.evneza.teleprompter.ComposeTestKit.texts
import com.evneza.teleprompter.host.ShadowAudioRecordingMonitorImpl
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** The floating session: service, overlay, edit, close and the accessibility host, in uniform mode. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioRecordingMonitorImpl::class])
class FloatingSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns PrompterRuntime.controller as it currently is.
     */
    private val controller get() = PrompterRuntime.controller

    @Before
    fun setUp() {
        ComposeTestKit.freshProcess()
        ConsentStore.accept(app)
        // Both permissions are granted up front so start is not diverted to permission requests;
        // the accessibility test revokes overlay permission itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        // Three lines, so a session has three segments, indices 0 to 2.
        ScriptLibrary(app).save(null, SCRIPT)
    }

    @After
    fun tearDown() {
        FloatingPrompterService.stopSession()
        controller.close()
        // Compose's main dispatcher and snapshot notifier outlive the test; a task of theirs left
        // in the looper (which Robolectric clears) would stall every later test's recomposition.
        frames()
    }

    @Test
    fun prepareStartsTheServiceAndTheOverlayShowsTheScript() {
        // Goes through the real UI: home, prepare, uniform mode, then the floating start.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        await { it.phase == Phase.READY }
        tap("开始提词")
        settle()
        tap("匀速滚动")
        await { it.phase == Phase.READY && it.sessionMode == PromptSessionMode.UNIFORM }
        tap("开始悬浮提词")
        // The started service is only recorded, so the test builds it from the captured intent and
        // delivers one start command itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingPrompterService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(FloatingPrompterService::class.java, intent).create().startCommand(0, 1).get()
        // The service must post a foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val running = await { it.phase == Phase.RUNNING }
        // The three script lines become three segments, all drawn in the overlay.
        assertEquals(3, running.segments.size)
        assertTrue(texts(overlay()).containsAll(running.segments))
    }

    @Test
    fun overlayControlsDriveTheSessionAndSaveStyleAndGeometry() {
        startSession()
        // Paused first: a running uniform driver may overwrite a jump it has not seen yet.
        tap("暂停")
        assertEquals(Phase.PAUSED, controller.state.value.phase)
        tapTag("floating-segment-2")
        assertEquals(2, controller.state.value.currentSegment)
        // Only the current segment is drawn with its read and unread colours.
        assertEquals(listOf(false, false, true), (0..2).map { i -> spans("floating-segment-$i") })
        // The frame showing the anchor's decision is reported to the controller.
        frames()
        assertEquals(controller.state.value.targetDecisionId, ReflectionHelpers.getField<Long>(controller, "firstRenderedDecisionId"))
        tap("上一句")
        // Previous moves from 2 to 1; locate-current then leaves the current segment at 1.
        tap("定位当前")
        assertEquals(1, controller.state.value.currentSegment)
        tap("继续")
        assertEquals(Phase.RUNNING, controller.state.value.phase)
        // The button labelled with the current mode, uniform, switches the session to AI follow.
        tap("匀速")
        await { it.sessionMode == PromptSessionMode.AI_FOLLOW }
        tap("样式")
        // The style panel's font-size slider is set to 40 through SetProgress, and frames runs
        // before the colour is picked.
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == "floating-font-size" }
            .config[SemanticsActions.SetProgress].action!!.invoke(40f)
        frames()
        tap("暖黄")
        // Both choices land in the saved floating style.
        assertEquals(40f, floatingPreferences(app).loadStyle().fontSizeSp)
        assertEquals(PromptTextColor.YELLOW, floatingPreferences(app).loadStyle().textColor)

        val before = floatingPreferences(app).loadGeometry()!!
        val view = overlay()
        // A drag starting 10 px below the top edge moves the window and one starting 10 px above
        // the bottom edge resizes it; each goes 80 px down.
        drag(view, view.width / 2f, 10f, 0f, 80f)
        drag(view, view.width / 2f, view.height - 10f, 0f, 80f)
        val moved = floatingPreferences(app).loadGeometry()!!
        // Moving down raises yDp and resizing raises heightDp.
        assertTrue(moved.yDp > before.yDp)
        assertTrue(moved.heightDp > before.heightDp)
        // Once locked, the same two drags must leave the saved geometry unchanged.
        tap("锁定")
        assertTrue(PrompterRuntime.style.value.locked)
        drag(view, view.width / 2f, 10f, 0f, 80f)
        drag(view, view.width / 2f, view.height - 10f, 0f, 80f)
        assertEquals(moved, floatingPreferences(app).loadGeometry())
    }

    @Test
    fun controlsHideAfterAWhileAndATouchOnlyRevealsThem() {
        startSession()
        assertTrue("暂停" in texts(overlay()))
        // A wall-clock wait of 3.3 s before idling, after which the controls are gone.
        Thread.sleep(3_300)
        idle()
        assertFalse("暂停" in texts(overlay()))
        // While hidden, the touch on a segment only brings the controls back.
        val segment = nodes(overlay()).first { it.config.getOrNull(SemanticsProperties.TestTag) == "floating-segment-1" }
        val center = segment.boundsInRoot.center
        // An offset of (0, 0) makes this a tap at the segment's centre.
        drag(overlay(), center.x, center.y, 0f, 0f)
        assertTrue("暂停" in texts(overlay()))
        // The tap did not jump: the current segment stays 0.
        assertEquals(0, controller.state.value.currentSegment)
    }

    @Test
    fun editHidesTheOverlayAndSavingResumesAtTheSameSegment() {
        startSession()
        tap("暂停")
        tapTag("floating-segment-2")
        tap("编辑")
        // Edit removes the overlay window and starts MainActivity with the edit-floating action.
        assertNull(overlayOrNull())
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_EDIT_FLOATING, edit.action)
        Robolectric.buildActivity(MainActivity::class.java, edit).setup()
        settle()
        // Appends a fourth line to the three-line script.
        ComposeTestKit.type("$SCRIPT\n第四句话。")
        tap("保存")
        val resumed = await { it.phase == Phase.RUNNING }
        // Saving resumes running at segment 2 with four segments, and the new line is drawn.
        assertEquals(2, resumed.currentSegment)
        assertEquals(4, resumed.segments.size)
        assertTrue(resumed.segments[3] in texts(overlay()))
    }

    @Test
    fun stopEndsTheServiceAndReturnsHome() {
        val service = startSession()
        val home = PrompterRuntime.homeRequest.value
        tap("结束")
        // Stop makes the service stop itself, removes the overlay, leaves the running phase and
        // requests home once.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(overlayOrNull())
        assertNotEquals(Phase.RUNNING, controller.state.value.phase)
        assertEquals(home + 1, PrompterRuntime.homeRequest.value)
    }

    @Test
    fun accessibilityServiceHostsTheOverlayAndEndsTheSessionWhenDestroyed() {
        val a11y = Robolectric.buildService(PromptAccessibilityService::class.java).create()
        // create alone does not call onServiceConnected, so the test calls it by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(a11y.get(), "onServiceConnected")
        val enabled = AccessibilityServiceInfo()
        // An enabled-service entry naming this package and the service class, registered with the
        // shadow AccessibilityManager, makes isEnabled report true.
        ReflectionHelpers.setField(enabled, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = PromptAccessibilityService::class.java.name }
        })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(enabled))
        assertTrue(PromptAccessibilityService.isEnabled(app))
        // With overlay permission revoked, the session must host its window as an accessibility
        // overlay.
        ShadowSettings.setCanDrawOverlays(false)
        startSession()
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, (overlay().layoutParams as WindowManager.LayoutParams).type)
        // Destroying the accessibility service removes the overlay and ends the running session.
        a11y.destroy()
        assertNull(overlayOrNull())
        assertNotEquals(Phase.RUNNING, controller.state.value.phase)
    }

    @Test
    fun companionCallsWithoutARunningServiceDoNothing() {
        PrompterRuntime.initialize(app)
        await { it.phase == Phase.READY }
        // With no service running, these calls must leave no overlay and the phase at READY.
        FloatingPrompterService.showOverlay()
        FloatingPrompterService.hideOverlay()
        FloatingPrompterService.stopSession()
        assertNull(overlayOrNull())
        assertEquals(Phase.READY, controller.state.value.phase)
    }

    @Test
    fun geometryIsClampedIntoTheScreen() {
        // 8dp margins leave 384 x 784 of a 400 x 800 screen; each side keeps at least 180dp.
        assertEquals(FloatingWindowGeometry(0f, 604f, 384f, 180f), FloatingWindowGeometry(-20f, 900f, 1000f, 50f).clampedTo(400f, 800f))
        // A window already inside the bounds comes back unchanged.
        assertEquals(FloatingWindowGeometry(10f, 10f, 200f, 300f), FloatingWindowGeometry(10f, 10f, 200f, 300f).clampedTo(400f, 800f))
        // A screen too small for 180dp gives the window all the room there is.
        assertEquals(FloatingWindowGeometry(0f, 0f, 84f, 184f), FloatingWindowGeometry(5f, 5f, 300f, 300f).clampedTo(100f, 200f))
    }

    /** Prepares the runtime in uniform mode and starts the service as the app's start does. */
    private fun startSession(): FloatingPrompterService {
        PrompterRuntime.initialize(app)
        await { it.phase == Phase.READY }
        controller.selectSessionMode(PromptSessionMode.UNIFORM)
        // A plain intent is enough to start the session; the service is created and given one
        // start command.
        val service = Robolectric.buildService(FloatingPrompterService::class.java, Intent(app, FloatingPrompterService::class.java))
            .create().startCommand(0, 1).get()
        await { it.phase == Phase.RUNNING }
        return service
    }

    /**
     * The overlay is taken to be the last ComposeView among the windows; null once it is removed.
     */
    private fun overlayOrNull(): View? = ComposeTestKit.windows().lastOrNull { it is ComposeView }

    private fun overlay(): View = checkNotNull(overlayOrNull()) { "no overlay window" }

    /**
     * True when the tagged node's first Text has span styles, which is how the current segment's
     * read and unread colours show.
     */
    private fun spans(tag: String) = nodes(overlay()).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        .config[SemanticsProperties.Text].first().spanStyles.isNotEmpty()

    /**
     * Unlike the creator tests, taps here are not followed by settle; callers idle or await as
     * they need.
     */
    private fun tapTag(tag: String) = ComposeTestKit.tapTag(tag)

    /** Lets the app run, frames included (whose clock only moves when the test moves it). */
    private fun settle() = repeat(10) {
        Thread.sleep(50)
        frames()
    }

    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Up to 200 tries, idling first and sleeping 25 ms between, about 5 s in all; returns the
     * first state that passes, otherwise fails with the last state in the message.
     */
    private fun await(done: (PromptUiState) -> Boolean): PromptUiState {
        repeat(200) {
            idle()
            controller.state.value.takeIf(done)?.let { return it }
            Thread.sleep(25)
        }
        error("state never reached: ${controller.state.value}")
    }

    /** A finger put down at (x, y), moved by (dx, dy) in five steps and lifted; (0, 0) is a tap. */
    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            // Events are 16 ms apart and step k sits at k/5 of the offset, so dy 80 moves y by 16
            // per step to y + 80.
            val event = MotionEvent.obtain(start, start + step * 16L, action, x + dx * step / 5, y + dy * step / 5, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        (1..5).forEach { send(MotionEvent.ACTION_MOVE, it) }
        // The lift comes at the final position, then idle lets the overlay act on the gesture.
        send(MotionEvent.ACTION_UP, 5)
        idle()
    }

    private companion object {
        const val SCRIPT = "第一句话。\n第二句话。\n第三句话。"
    }
}
