/*
 * Shows the teleprompter's Compose content in a system overlay window that no Activity hosts, and
 * keeps the window's position and size in step with saved preferences. show() builds a
 * ComposeView, gives it an OverlayOwner, restores geometry into the shared params, adds the view
 * to WindowManager and saves the geometry. Drag and resize callbacks from the content change
 * params, push them with updateViewLayout and persist after every change. A non-null composeView
 * marks the window as shown, and moveBy, resizeBy and persistGeometry do nothing while it is null.
 */
package com.evneza.teleprompter

import android.content.Context
import android.graphics.PixelFormat
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

class SystemFloatingOverlay(
    private val context: Context,
    private val runtime: PrompterRuntime,
    windowType: Int = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
) {
    private val windowManager = checkNotNull(context.getSystemService(WindowManager::class.java))
    private val density = context.resources.displayMetrics.density
    private val screenWidthPx = context.resources.displayMetrics.widthPixels
    private val screenHeightPx = context.resources.displayMetrics.heightPixels
    private val minWidthPx = (MIN_WIDTH_DP * density).toInt()
    private val minHeightPx = (MIN_HEIGHT_DP * density).toInt()
    /**
     * Keeps an 8 dp margin. At density 2 on a 1080 px wide screen this is 16 px, so maxWidthPx is
     * 1080 - 32 = 1048.
     */
    private val edgeMarginPx = (8f * density).toInt()
    /**
     * The bounds never drop below the minimum size, so the coerceIn ranges in resizeBy always stay
     * valid.
     */
    private val maxWidthPx = (screenWidthPx - edgeMarginPx * 2).coerceAtLeast(minWidthPx)
    private val maxHeightPx = (screenHeightPx - edgeMarginPx * 2).coerceAtLeast(minHeightPx)
    /**
     * The window starts at the minimum size and applyInitialGeometry overwrites it.
     * FLAG_NOT_FOCUSABLE keeps key input away from the overlay.
     */
    private val params =
        WindowManager.LayoutParams(
            minWidthPx,
            minHeightPx,
            windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // With top-start gravity, x and y are pixel offsets from the top-left corner, which
            // matches the 0-based clamping in moveBy.
            gravity = Gravity.TOP or Gravity.START
        }
    private var composeView: ComposeView? = null

    fun show() {
        // Calling show() again while the window is showing does nothing.
        if (composeView != null) return
        val owner = OverlayOwner()
        val view = ComposeView(context)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        // The composition ends when the view detaches, so removing it in hide() also stops its
        // state collection.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        view.setContent {
            val state by runtime.controller.state.collectAsState()
            val style by runtime.style.collectAsState()
            FloatingOverlayContent(
                state = state,
                style = style,
                onStyleChange = runtime::updateStyle,
                onStopSession = runtime::closeFloatingSession,
                onEditRequest = runtime::requestEdit,
                onToggleSessionMode = runtime.controller::toggleSessionMode,
                onToggleLock = {},
                onBackOne = runtime.controller::backOne,
                onLocate = runtime.controller::locateCurrent,
                onTogglePause = runtime.controller::togglePaused,
                onManualAnchor = runtime.controller::manualAnchor,
                onMove = ::moveBy,
                onResize = ::resizeBy,
                nowNanos = SystemClock::elapsedRealtimeNanos,
                onRenderedFrame = runtime.controller::recordFirstRenderFrame,
            )
        }
        // Geometry is set before addView so the window first appears at its restored size.
        applyInitialGeometry()
        try {
            windowManager.addView(view, params)
        } catch (error: RuntimeException) {
            view.disposeComposition()
            throw error
        }
        composeView = view
        // Writes the clamped geometry straight back to preferences.
        persistGeometry()
    }

    fun hide() {
        composeView?.let { view ->
            runCatching { windowManager.removeView(view) }
            composeView = null
        }
    }

    fun persistGeometry() {
        if (composeView == null) return
        runtime.preferences.saveGeometry(
            FloatingWindowGeometry(
                xDp = params.x / density,
                yDp = params.y / density,
                widthDp = params.width / density,
                heightDp = params.height / density,
            ),
        )
    }

    private fun applyInitialGeometry() {
        val screenWidth = screenWidthPx.toFloat() / density
        val screenHeight = screenHeightPx.toFloat() / density
        // Saved values are stored in dp and are clamped against the current screen size in dp.
        val saved = runtime.preferences.loadGeometry()?.clampedTo(screenWidth, screenHeight)
        val geometry =
            saved ?: FloatingWindowGeometry(
                xDp = screenWidth * 0.07f,
                yDp = screenHeight * 0.05f,
                widthDp = screenWidth * 0.86f,
                heightDp = screenHeight * 0.62f,
            ).clampedTo(screenWidth, screenHeight)
        // toInt truncates when converting dp back to pixels.
        params.x = (geometry.xDp * density).toInt()
        params.y = (geometry.yDp * density).toInt()
        params.width = (geometry.widthDp * density).toInt()
        params.height = (geometry.heightDp * density).toInt()
    }

    private fun moveBy(deltaXPx: Float, deltaYPx: Float) {
        val view = composeView ?: return
        // maxX keeps the right edge within maxWidthPx. With maxWidthPx 1048 and width 600, x stays
        // in 0..448.
        val maxX = (maxWidthPx - params.width).coerceAtLeast(0)
        val maxY = (maxHeightPx - params.height).coerceAtLeast(0)
        // Each fractional drag delta is truncated toward zero, so movements under one pixel per
        // call are dropped.
        params.x = (params.x + deltaXPx.toInt()).coerceIn(0, maxX)
        params.y = (params.y + deltaYPx.toInt()).coerceIn(0, maxY)
        windowManager.updateViewLayout(view, params)
        persistGeometry()
    }

    private fun resizeBy(deltaXPx: Float, deltaYPx: Float) {
        val view = composeView ?: return
        // Width is capped by the space right of x. With x at 448 and maxWidthPx at 1048, width
        // stays within 360..600 at density 2. Height follows the same rule using y.
        params.width = (params.width + deltaXPx.toInt()).coerceIn(minWidthPx, (maxWidthPx - params.x).coerceAtLeast(minWidthPx))
        params.height = (params.height + deltaYPx.toInt()).coerceIn(minHeightPx, (maxHeightPx - params.y).coerceAtLeast(minHeightPx))
        windowManager.updateViewLayout(view, params)
        persistGeometry()
    }

    // Supplies lifecycle, saved state and view models to a ComposeView attached outside an Activity.
    private class OverlayOwner :
        LifecycleOwner,
        SavedStateRegistryOwner,
        ViewModelStoreOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)
        private val savedStateRegistryController = SavedStateRegistryController.create(this)
        private val store = ViewModelStore()

        init {
            // Restoring with a null bundle starts with empty saved state, and it must happen
            // before the registry is read.
            savedStateRegistryController.performRestore(null)
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
            // Moving through CREATED to RESUMED puts the lifecycle in its active state before the
            // view is attached.
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        override val lifecycle: Lifecycle
            get() = lifecycleRegistry
        override val savedStateRegistry: SavedStateRegistry
            get() = savedStateRegistryController.savedStateRegistry
        override val viewModelStore: ViewModelStore
            get() = store
    }

    /**
     * The minimum sizes are in dp and are converted to pixels by the minWidthPx and minHeightPx
     * fields.
     */
    private companion object {
        const val MIN_WIDTH_DP = 180f
        const val MIN_HEIGHT_DP = 180f
    }
}
