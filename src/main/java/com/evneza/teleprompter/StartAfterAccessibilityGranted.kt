package com.evneza.teleprompter

import kotlinx.coroutines.CoroutineScope

// Coroutine body launched when returning from the accessibility settings screen.
private fun accessibilitySettingsStart(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    activity.awaitAccessibilityThenStart()
}
