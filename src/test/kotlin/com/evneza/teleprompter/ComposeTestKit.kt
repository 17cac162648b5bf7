package com.evneza.teleprompter

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Reads and drives the Compose content of every window the app shows (activities, dialogs and
 * overlays) through the semantics tree, as a user would by reading and touching the screen.
 */
object ComposeTestKit {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Makes a test start as a fresh process would. Robolectric keeps one class loader across tests,
     * so PrompterRuntime (initialized once) and Compose's UI dispatcher (bound to the first test's
     * Choreographer, which Robolectric replaces per test) outlive the test that made them.
     */
    fun freshProcess() {
        ReflectionHelpers.getField<AtomicBoolean>(PrompterRuntime, "initialized").set(false)
        ReflectionHelpers.getField<MutableStateFlow<Long>>(PrompterRuntime, "_homeRequest").value = 0L
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    }

    /** Root views of all windows, oldest first, as the window manager holds them. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(global) as List<View>
        return views.toList()
    }

    fun nodes(window: View? = null): List<SemanticsNode> = placedNodes(window).map { it.second }

    /** Every node with the root view of the window that shows it. */
    private fun placedNodes(window: View? = null): List<Pair<View, SemanticsNode>> {
        val out = mutableListOf<Pair<View, SemanticsNode>>()
        for (root in window?.let(::listOf) ?: windows()) {
            fun walk(node: SemanticsNode) {
                out += root to node
                node.children.forEach(::walk)
            }
            // The host draws no frames, and Compose places moved content only when it draws.
            composeRoots(root).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
        return out
    }

    /** Visible text of a node: its Text, EditableText or content description. */
    fun textOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Compose texts, then the texts of plain views (such as a platform AlertDialog's). */
    fun texts(window: View? = null): List<String> =
        nodes(window).flatMap(::textOf) + (window?.let(::listOf) ?: windows()).flatMap(::textViews).map { it.text.toString() }

    /**
     * Taps the clickable node that shows [text] (the node itself or its nearest clickable parent), or carries it as tag.
     * With [touch], a finger touches the node's centre instead, so a disabled control ignores it as on a phone.
     */
    fun tap(text: String, touch: Boolean = false) {
        val view = windows().flatMap(::textViews).lastOrNull { it.text.toString() == text }
        val placed = placedNodes()
        val found = placed.lastOrNull { (_, n) -> textOf(n).any { it == text } }
            ?: if (view == null) placed.lastOrNull { (_, n) -> textOf(n).any { text in it } } else null
        if (found == null) {
            // An icon without text is found by its test tag, such as home-settings.
            if (view == null && (text.endsWith("*") || placed.any { it.second.config.getOrNull(SemanticsProperties.TestTag) == text })) {
                return tapTag(text, touch)
            }
            view ?: error("no \"$text\" on screen; texts: ${texts()}")
            val at = IntArray(2).also(view::getLocationInWindow)
            if (touch) touch(view.rootView, at[0] + view.width / 2f, at[1] + view.height / 2f) else view.performClick()
            idle()
            return
        }
        if (touch) touch(found.first, found.second)
        else clickable(found.second).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps the clickable node carrying [tag] (Modifier.testTag); a tag ending in `*` names the first, in screen order, that begins with the rest. */
    fun tapTag(tag: String, touch: Boolean = false) {
        val (window, node) = tagged(tag)
        if (touch) touch(window, node)
        else clickable(node).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Sets the slider carrying [tag] to [value] through its own SetProgress action, as a drag would. */
    fun setProgress(tag: String, value: Float) {
        tagged(tag).second.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    private fun tagged(tag: String): Pair<View, SemanticsNode> {
        val placed = placedNodes()
        return if (tag.endsWith("*")) {
            placed.filter { it.second.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(tag.dropLast(1)) == true }
                .minWithOrNull(compareBy({ it.second.boundsInWindow.top }, { it.second.boundsInWindow.left }))
        } else {
            placed.lastOrNull { it.second.config.getOrNull(SemanticsProperties.TestTag) == tag }
        } ?: error("no node tagged $tag")
    }

    private fun touch(window: View, node: SemanticsNode) = touch(window, node.boundsInWindow.center.x, node.boundsInWindow.center.y)

    /** A finger's down and up at ([x], [y]) of the window whose root view is [window]. */
    private fun touch(window: View, x: Float, y: Float) {
        val downTime = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            if (action == MotionEvent.ACTION_UP) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TOUCH_MILLIS))
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            window.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** Replaces the text of the focused field, or of the first field when none has focus. */
    fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** How long a finger rests on the glass in a tap. */
    private const val TOUCH_MILLIS = 60L

    private fun clickable(node: SemanticsNode): SemanticsNode {
        var current: SemanticsNode? = node
        while (current != null) {
            if (current.config.getOrNull(SemanticsActions.OnClick) != null) return current
            current = current.parent
        }
        error("\"${textOf(node)}\" is not clickable")
    }

    private fun textViews(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view).filter { it.text.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
