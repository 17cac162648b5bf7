/*
 * Draws the floating teleprompter window in Compose and handles its touches. The main composable
 * only reads the prompt and style states and reports every action through its callbacks; the state
 * it owns is local to the view: control visibility, the style panel, the countdown triggers and
 * the current segment's measured text layout. An outer pointer handler sees each gesture before
 * the children do, and when the gesture ends it shows the controls and bumps a counter that
 * restarts the auto-hide countdown. A measure listener records the current segment's layout, which
 * gives the top of the line being read and drives the list's scroll. Small function classes supply
 * the list's item key and content type, each segment's tap action and the default clock.
 */
package com.evneza.teleprompter

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** How long the controls stay up after the last touch. */
private const val CONTROLS_HIDE_DELAY_MILLIS = 3_000L

/**
 * The floating prompt window's content, shared by [SystemFloatingOverlay] (over other apps) and
 * [CameraPromptActivity] (over the camera preview): the script's segments with the current one
 * highlighted and kept in view, a top bar that moves the window and a bottom bar that resizes it
 * (both in pixel deltas, neither while the style is locked), and controls that a touch reveals and
 * that hide again after [CONTROLS_HIDE_DELAY_MILLIS].
 *
 * @param onRenderedFrame gets (decision id, [nowNanos] time) once the first frame after each new
 *     target decision is drawn, for the latency diagnostics.
 * @param showStopButton the system overlay ends the session from its own stop button; the camera
 *     screen ends it with its record button.
 * @param autoHideControls the system overlay hides its controls after a while; the camera screen
 *     toggles them by a tap outside the window instead.
 * @param controlsVisible the controls' visibility when the caller holds it; null keeps it here.
 */
@Composable
fun FloatingOverlayContent(
    state: PromptUiState,
    style: PromptStyleState,
    onStyleChange: (PromptStyleState) -> Unit,
    onStopSession: () -> Unit,
    onEditRequest: () -> Unit,
    onToggleSessionMode: () -> Unit,
    onToggleLock: () -> Unit,
    onBackOne: () -> Unit,
    onLocate: () -> Unit,
    onTogglePause: () -> Unit,
    onManualAnchor: (Int) -> Unit,
    onMove: (Float, Float) -> Unit,
    onResize: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
    onRenderedFrame: (Long, Long) -> Unit = { _, _ -> },
    showStopButton: Boolean = true,
    autoHideControls: Boolean = true,
    controlsVisible: Boolean? = null,
    onControlsVisibilityChange: (Boolean) -> Unit = {},
    nowNanos: () -> Long = FloatingOverlayElapsedRealtimeNanos,
) {
    val localControlsVisible = remember { mutableStateOf(true) }
    // A non-null controlsVisible from the caller always wins, so the local copy only matters when
    // the caller passes null.
    val visible = controlsVisible ?: localControlsVisible.value
    // The pointer handler is keyed on Unit and never restarts, so it reads visibility through this
    // updated state instead of capturing a value that would go stale.
    val visibleNow = rememberUpdatedState(visible)
    val touching = remember { mutableStateOf(false) }
    // A counter rather than a flag: each finished gesture adds one, and the changed key is what
    // restarts the hide countdown below.
    val interaction = remember { mutableStateOf(0) }
    val currentVisibilityChange by rememberUpdatedState(onControlsVisibilityChange)
    val currentMove by rememberUpdatedState(onMove)
    val currentResize = rememberUpdatedState(onResize)
    val currentRenderedFrame by rememberUpdatedState(onRenderedFrame)
    val currentNanos by rememberUpdatedState(nowNanos)
    var styleOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val targetLayout = remember { mutableStateOf<TextLayoutResult?>(null) }

    // Each touch restarts the countdown, and none runs while a finger is down.
    LaunchedEffect(visible, interaction.value, touching.value, autoHideControls) {
        if (autoHideControls && visible && !touching.value) {
            delay(CONTROLS_HIDE_DELAY_MILLIS)
            // Runs only if the delay completes; any change to the four keys cancels this coroutine
            // first, so a touch within the three seconds keeps the controls up.
            setControlsVisible(currentVisibilityChange, localControlsVisible, visible = false)
        }
    }
    // The line being read goes to the top: the segment's own top plus that line's top within it,
    // once the current segment has been laid out (until then, the segment's top).
    val segmentText = state.segments.getOrNull(state.currentSegment)
    val readLineTop = targetLayout.value
        ?.takeIf { it.layoutInput.text.text == segmentText }
        ?.let { it.getLineTop(it.getLineForOffset(state.currentSegmentReadCharacters.coerceIn(0, it.layoutInput.text.length))) }
        ?: 0f
    // Keyed on readLineTop too, so the list scrolls again each time reading moves onto a new line,
    // not only when the segment changes. With no current segment (an index outside the list),
    // nothing scrolls.
    LaunchedEffect(state.currentSegment, readLineTop, state.segments) {
        if (segmentText != null) listState.animateScrollToItem(state.currentSegment, readLineTop.toInt())
    }
    // The frame after the composition that shows a new decision is the first to draw it.
    LaunchedEffect(state.targetDecisionId) {
        // Suspends until the next frame is produced; the time is taken after that frame, not when
        // the decision arrives. The effect also runs for the first composition's decision id.
        withFrameNanos { }
        currentRenderedFrame(state.targetDecisionId, currentNanos())
    }

    Column(
        modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black.copy(alpha = style.frameAlpha))
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The whole window is wrapped, so a tap anywhere, including on the list or the
                    // bars, counts as an interaction.
                    floatingOverlayTouchTracking(
                        visibleNow,
                        touching,
                        { currentVisibilityChange(it) },
                        localControlsVisible,
                        interaction,
                    )
                }
            }
            .testTag("floating-overlay"),
    ) {
        if (visible) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .pointerInput(style.locked) {
                        // While locked, this block returns at once and installs no drag detector.
                        // The key restarts it when the lock changes.
                        if (!style.locked) {
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // The deltas are in pixels as reported by the drag, passed on
                                // unscaled.
                                currentMove(dragAmount.x, dragAmount.y)
                            }
                        }
                    }
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    when (state.sessionMode) {
                        // The label shows the current mode; tapping it asks the caller to switch.
                        PromptSessionMode.AI_FOLLOW -> "AI 跟随"
                        PromptSessionMode.UNIFORM -> "匀速"
                    },
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClick = onToggleSessionMode)
                        .background(Color(0x33FFFFFF))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .testTag("floating-mode"),
                    color = Color.White,
                    fontSize = 13.sp,
                )
                // This weighted empty box pushes the buttons that follow to the right end of the
                // bar.
                Box(Modifier.weight(1f))
                OverlayButton("sliders", "样式") { styleOpen = !styleOpen }
                OverlayButton("shield", if (style.locked) "解锁" else "锁定", if (style.locked) Color(0xFFFFCF58) else Color.White) {
                    // The style copy with the flipped lock is sent before onToggleLock, so the
                    // caller hears both; the label and tint follow style.locked.
                    onStyleChange(style.copy(locked = !style.locked))
                    onToggleLock()
                }
                OverlayButton("doc", "编辑", onClick = onEditRequest)
                // Without the stop button, the camera screen ends the session with its own record
                // button.
                if (showStopButton) OverlayButton("close", "结束", onClick = onStopSession)
            }
            if (styleOpen) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    OverlayText("字号 ${style.fontSizeSp.toInt()}")
                    // The font slider is limited to MIN_PROMPT_FONT_SP..MAX_PROMPT_FONT_SP, and
                    // the change goes through style.setFontSize.
                    CreatorSlider(style.fontSizeSp, { onStyleChange(style.setFontSize(it)) }, MIN_PROMPT_FONT_SP..MAX_PROMPT_FONT_SP, Modifier.testTag("floating-font-size"))
                    OverlayText("背景 ${(style.frameAlpha * 100).toInt()}%")
                    // The label shows the alpha as a truncated percentage: 0.457 shows as 45%.
                    CreatorSlider(style.frameAlpha, { onStyleChange(style.setFrameAlpha(it)) }, PROMPT_FRAME_ALPHA_RANGE, Modifier.testTag("floating-frame-alpha"))
                    OverlayText("匀速 ${style.scrollSpeedCharsPerSecond.toInt()} 字/秒")
                    // The uniform speed runs from 1 to 12 characters per second and is set by a
                    // plain copy, with no setter.
                    CreatorSlider(style.scrollSpeedCharsPerSecond, { onStyleChange(style.copy(scrollSpeedCharsPerSecond = it)) }, 1f..12f, Modifier.testTag("floating-speed"))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One swatch per PromptTextColor entry, each named by its label for
                        // accessibility.
                        PromptTextColor.entries.forEach { color ->
                            Box(
                                Modifier
                                    .size(22.dp)
                                    .clip(CircleShape)
                                    .background(color.color)
                                    .clickable { onStyleChange(style.setTextColor(color)) }
                                    .semantics { contentDescription = color.label },
                            )
                        }
                    }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // With no segments, an error message or a preparing notice is drawn over the empty
            // list; the list itself is still composed, with zero items.
            if (state.segments.isEmpty()) {
                OverlayText(
                    if (state.phase == Phase.ERROR) state.errorMessage ?: "提词器出错" else "正在准备…",
                    Modifier.align(Alignment.Center),
                )
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // Keys join the index and the text, so two segments with the same text still get
                // distinct keys.
                items(
                    count = state.segments.size,
                    key = FloatingOverlayTextItemKey({ index, segment -> "$index:$segment" }, state.segments),
                    contentType = FloatingOverlayTextItemType(state.segments),
                ) { index ->
                    val current = index == state.currentSegment
                    // Indexing stays in range because count is the same list's size.
                    val segment = state.segments[index]
                    Text(
                        if (current) {
                            // Only the current segment is built with highlightedPromptSegment,
                            // from its read character count, with the style's text color passed as
                            // the unread color.
                            highlightedPromptSegment(segment, state.currentSegmentReadCharacters, unreadColor = style.textColor.color)
                        } else {
                            AnnotatedString(segment)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = FloatingOverlayManualAnchorAction(onManualAnchor, index))
                            .padding(vertical = 6.dp)
                            .testTag("floating-segment-$index"),
                        // Segments other than the current one are dimmed.
                        color = style.textColor.color.copy(alpha = if (current) 1f else 0.45f),
                        fontSize = style.fontSizeSp.sp,
                        lineHeight = (style.fontSizeSp * 1.3f).sp,
                        fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                        onTextLayout = FloatingOverlaySegmentMeasureListener(index, state.currentSegment, targetLayout),
                    )
                }
            }
        }
        if (visible) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .pointerInput(style.locked) { floatingOverlayBottomBarDrag(style.locked, currentResize) }
                    .padding(horizontal = 6.dp)
                    .testTag("floating-resize-bar"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OverlayButton("chevron-left", "上一句", onClick = onBackOne)
                // The phase picks both the icon and the label: in PAUSED the button offers to
                // resume, otherwise to pause.
                OverlayButton(if (state.phase == Phase.PAUSED) "play" else "pause", if (state.phase == Phase.PAUSED) "继续" else "暂停", onClick = onTogglePause)
                OverlayButton("zoom", "定位当前", onClick = onLocate)
                Box(Modifier.weight(1f))
                // The resize glyph only signals the lock state; the drag itself is handled by the
                // whole bar above.
                PromptGlyph("resize", if (style.locked) Color.Gray else Color.White)
            }
        }
    }
}

/** A 36dp touch target around one [PromptGlyph], named for accessibility by [description]. */
@Composable
private fun OverlayButton(glyph: String, description: String, tint: Color = Color.White, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple stays inside the circle.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        PromptGlyph(glyph, tint)
    }
}

@Composable
private fun OverlayText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Color.White, fontSize = 13.sp)
}

/**
 * Shows or hides the controls: the local copy serves a caller that does not hold the visibility,
 * and [onChange] tells one that does.
 */
private fun setControlsVisible(
    onChange: (Boolean) -> Unit,
    local: MutableState<Boolean>,
    visible: Boolean,
) {
    // Both are always written; when the caller holds visibility, the local value is unused until
    // it passes null.
    local.value = visible
    onChange(visible)
}

private suspend fun PointerInputScope.floatingOverlayBottomBarDrag(
    locked: Boolean,
    currentResize: State<(Float, Float) -> Unit>,
) {
    // Drags are consumed even while locked, so a drag on a locked bar reaches neither the list nor
    // anything behind it. The locked value is captured once, and the pointerInput key restarts
    // this handler when it changes.
    detectDragGestures(
        onDrag = { change, dragAmount ->
            change.consume()
            if (!locked) {
                // Reads the latest resize callback through the state, since this coroutine
                // outlives recompositions.
                currentResize.value(dragAmount.x, dragAmount.y)
            }
        },
    )
}

private object FloatingOverlayElapsedRealtimeNanos : () -> Long {
    /**
     * Elapsed realtime keeps counting through deep sleep and is not affected by wall-clock
     * changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtimeNanos()
}

private class FloatingOverlayManualAnchorAction(
    private val onManualAnchor: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // A tap on a segment reports its index as the new manual anchor.
        onManualAnchor(index)
    }
}

private class FloatingOverlaySegmentMeasureListener(
    private val index: Int,
    private val targetSegment: Int,
    private val textLayout: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        // Only the segment at the target index records its layout; the others are ignored.
        if (index == targetSegment) {
            val current = textLayout.value
            // The stored layout is replaced only when its size, text, style or constraints differ,
            // so a re-layout that yields the same result writes no new state and does not
            // recompose and re-scroll again.
            if (
                current == null ||
                current.size != layout.size ||
                current.layoutInput.text.text != layout.layoutInput.text.text ||
                current.layoutInput.style != layout.layoutInput.style ||
                current.layoutInput.constraints != layout.layoutInput.constraints
            ) {
                textLayout.value = layout
            }
        }
    }
}

private class FloatingOverlayTextItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The key is built from the list captured when this key object was created.
        return key(index, items[index])
    }
}

private class FloatingOverlayTextItemType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        // Every index returns null, so all segments share one content type.
        return null
    }
}

private suspend fun AwaitPointerEventScope.floatingOverlayTouchTracking(
    visibleNow: State<Boolean>,
    touching: MutableState<Boolean>,
    onControlsVisibilityChange: (Boolean) -> Unit,
    localControlsVisible: MutableState<Boolean>,
    interaction: MutableState<Int>,
) {
    // Runs in the Initial pass so it sees each down before the window's children do; passing false
    // means the down is awaited even if something already consumed it.
    val firstDown = awaitFirstDown(false, PointerEventPass.Initial)
    val overlayWasVisible = visibleNow.value
    touching.value = true
    // While the overlay is hidden, the whole gesture is swallowed so it only reveals the controls.
    if (!overlayWasVisible) {
        // Consuming the down keeps the children's clicks and drags from firing, so a tap on hidden
        // controls only reveals them.
        firstDown.consume()
    }
    try {
        // The loop follows the gesture in the Initial pass until no pointer is pressed.
        var event = awaitPointerEvent(PointerEventPass.Initial)
        while (
            true
        ) {
            if (!overlayWasVisible) {
                // Each move and up is consumed as well while the controls were hidden at the first
                // down.
                event.changes.forEach { it.consume() }
            }
            // An event with no changes also ends the loop, as does the lifting of the last finger.
            if (event.changes.isEmpty() || event.changes.none { it.pressed }) {
                break
            }
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
        // Runs after every completed gesture, even if the controls were already shown; bumping the
        // counter then restarts the hide countdown.
        setControlsVisible(onControlsVisibilityChange, localControlsVisible, visible = true)
        interaction.value += 1
    } finally {
        // Cleared in finally so a cancelled gesture never leaves touching true, which would hold
        // the countdown off forever.
        touching.value = false
    }
}
