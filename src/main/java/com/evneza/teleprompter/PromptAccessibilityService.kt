/*
 * Runs the prompter as an accessibility overlay that can draw over other apps, and exposes the
 * connected service through a static instance. showPrompt initializes PrompterRuntime, then reuses
 * one overlay or creates it. If the system interrupts or destroys the service while the overlay is
 * shown, the whole session is torn down. isEnabled checks whether the system lists this component
 * among its enabled services.
 */
package com.evneza.teleprompter

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class PromptAccessibilityService : AccessibilityService() {
    private var overlay: SystemFloatingOverlay? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    /**
     * PrompterRuntime is initialized on every call, before the overlay is created or reused.
     */
    internal fun showPrompt() {
        PrompterRuntime.initialize(applicationContext)
        (overlay ?: SystemFloatingOverlay(
            context = this,
            runtime = PrompterRuntime,
            windowType = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        ).also { overlay = it }).show()
    }

    internal fun hidePrompt() {
        overlay?.hide()
        overlay = null
    }

    override fun onInterrupt() {
        stopPrompt()
    }

    override fun onDestroy() {
        stopPrompt()
        // The instance is cleared only if it still points here, so destroying an older service
        // does not wipe a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun stopPrompt() {
        // This is read before hidePrompt nulls the field, because the teardown must run only for a
        // prompt that was showing.
        val wasShowing = overlay != null
        hidePrompt()
        if (wasShowing) {
            PrompterRuntime.controller.stop()
            FloatingPrompterService.stopSession()
            PrompterRuntime.requestHome()
        }
    }

    companion object {
        internal var instance: PromptAccessibilityService? = null
            private set

        internal fun isEnabled(context: Context): Boolean =
            checkNotNull(context.getSystemService(AccessibilityManager::class.java))
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .any {
                    // The package and class name of each enabled service are compared with this
                    // class's component.
                    ComponentName(
                        it.resolveInfo.serviceInfo.packageName,
                        it.resolveInfo.serviceInfo.name
                    ) == ComponentName(context, PromptAccessibilityService::class.java)
                }
    }
}
