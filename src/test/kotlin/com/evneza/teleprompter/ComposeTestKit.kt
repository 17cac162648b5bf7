package com.evneza.teleprompter

import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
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
            viewsOf(root, ViewRootForTest::class.java).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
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
        val (window, target) = find(text)
        when {
            touch -> finger(window, listOf(centre(text, window, target)))
            target is SemanticsNode -> clickable(target).config[SemanticsActions.OnClick].action!!.invoke()
            else -> (target as View).performClick()
        }
        idle()
    }

    /**
     * A finger put on the centre of what [text] names (as [tap] finds it), moved by [dxDp], [dyDp]
     * in steps of a few pixels a frame apart, held still, then lifted, so a scroll does not fling.
     */
    fun drag(text: String, dxDp: Float, dyDp: Float) {
        val (window, target) = find(text)
        val start = centre(text, window, target)
        val density = window.resources.displayMetrics.density
        val steps = max(1, ceil(max(abs(dxDp), abs(dyDp)) * density / DRAG_STEP_PX).toInt())
        finger(window, (0..steps).map { PointF(start.x + dxDp * density * it / steps, start.y + dyDp * density * it / steps) })
        idle()
    }

    /** Taps the clickable node carrying [tag] (Modifier.testTag); a tag ending in `*` names the first, in screen order, that begins with the rest. */
    fun tapTag(tag: String) {
        clickable(tagged(tag).second).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Sets the slider carrying [tag] to [value] through its own SetProgress action, as a drag would. */
    fun setProgress(tag: String, value: Float) {
        tagged(tag).second.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    /**
     * The root view of the window that shows [text], and the node (or platform view) that shows
     * it, else the one that carries it as tag (an icon without text, such as home-settings).
     */
    private fun find(text: String): Pair<View, Any> {
        val view = windows().flatMap(::textViews).lastOrNull { it.text.toString() == text }
        val placed = placedNodes()
        val found = placed.lastOrNull { (_, n) -> textOf(n).any { it == text } }
            ?: if (view == null) placed.lastOrNull { (_, n) -> textOf(n).any { text in it } } else null
        return when {
            found != null -> found
            view != null -> view.rootView to view
            text.endsWith("*") || placed.any { it.second.config.getOrNull(SemanticsProperties.TestTag) == text } -> tagged(text, placed)
            else -> error("no \"$text\" on screen; texts: ${texts()}")
        }
    }

    private fun tagged(tag: String, placed: List<Pair<View, SemanticsNode>> = placedNodes()): Pair<View, SemanticsNode> {
        return if (tag.endsWith("*")) {
            placed.filter { it.second.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(tag.dropLast(1)) == true }
                .minWithOrNull(compareBy({ it.second.boundsInWindow.top }, { it.second.boundsInWindow.left }))
        } else {
            placed.lastOrNull { it.second.config.getOrNull(SemanticsProperties.TestTag) == tag }
        } ?: error("no node tagged $tag")
    }

    /**
     * The screen point at the centre of the visible part of [target] (a node or a platform view) in
     * [window]; an error naming [text] when no part of it lies on the screen, as a finger can't reach it.
     */
    private fun centre(text: String, window: View, target: Any): PointF {
        val visible = if (target is SemanticsNode) {
            // Compose clips a node's window bounds to its scrolled parents and the window.
            target.boundsInWindow.let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
        } else {
            val view = target as View
            val at = IntArray(2).also(view::getLocationInWindow)
            Rect().also { if (view.getLocalVisibleRect(it)) it.offset(at[0], at[1]) else it.setEmpty() }
        }
        val place = windowPlace(window)
        visible.offset(place.left, place.top)
        val metrics = window.resources.displayMetrics
        check(!visible.isEmpty && visible.intersect(0, 0, metrics.widthPixels, metrics.heightPixels)) { "\"$text\" lies outside the screen: drag to bring it into reach" }
        return PointF(visible.exactCenterX(), visible.exactCenterY())
    }

    /** Where the window whose root view is [window] lies on the screen, by its gravity, x, y and size. */
    fun windowPlace(window: View): Rect {
        val params = window.layoutParams as WindowManager.LayoutParams
        val metrics = window.resources.displayMetrics
        return Rect().also {
            Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, metrics.widthPixels, metrics.heightPixels), params.x, params.y, it)
        }
    }

    /**
     * A finger on the glass along [path] (screen points): down at the first, a move to each of the
     * others a frame apart, and up at the last after a rest. Each event is sent to [window] at the
     * point's place in the window as it lies then, since a dragged window moves under the finger.
     */
    private fun finger(window: View, path: List<PointF>) {
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, at: PointF) {
            // The raw point stays on the screen; the event's own point is in the window.
            val place = windowPlace(window)
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
            event.offsetLocation(-place.left.toFloat(), -place.top.toFloat())
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            window.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, path.first())
        for (point in path.drop(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
            send(MotionEvent.ACTION_MOVE, point)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TOUCH_MILLIS))
        send(MotionEvent.ACTION_UP, path.last())
    }

    /** Replaces the text of the focused field, or of the first field when none has focus. */
    fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** How long a finger rests on the glass in a tap, and before it lifts after a drag. */
    private const val TOUCH_MILLIS = 60L

    /** A 60 Hz display's frame: the host's frame pace, and a dragging finger's. */
    const val FRAME_MILLIS = 16L

    /** The most a dragging finger moves in a frame. */
    private const val DRAG_STEP_PX = 12f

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

    /** The views of [type] under [view] (itself included), outermost first: a match's own children are not searched. */
    fun <T> viewsOf(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { viewsOf(view.getChildAt(it), type) }
        else -> emptyList()
    }
}
