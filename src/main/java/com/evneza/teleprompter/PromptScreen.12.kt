package com.evneza.teleprompter

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun PrepareScreen(
    state: PromptUiState,
    draft: String,
    onSessionModeSelected: (PromptSessionMode) -> Unit,
    uniformSpeed: Float,
    onUniformSpeedSelected: (Float) -> Unit,
    style: PromptStyleState,
    onStyleChange: (PromptStyleState) -> Unit,
    followServiceEnabled: Boolean,
    onEnableFollowService: () -> Unit,
    onStartRequested: () -> Unit,
    onCameraStartRequested: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Saved with rememberSaveable so the panels stay open across rotation. They start collapsed on
    // a fresh screen.
    val settingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedExpanded = rememberSaveable { mutableStateOf(false) }
    // Starts false, so a new screen instance asks for the preflight again. A rotation keeps the
    // result.
    val thymioPreflightPassed = rememberSaveable { mutableStateOf(false) }
    // Number of non-whitespace characters in the draft.
    val count = draft.count { !it.isWhitespace() }
    Surface(
        modifier = Modifier.fillMaxSize().testTag("prepare-screen"),
        color = CreatorPalette.Canvas,
    ) {
        // Arguments are positional, so their order must match PrepareScreenContent's parameters.
        // The three MutableState<Boolean> flags share a type, and swapping them would still
        // compile.
        PrepareScreenContent(
            onBack,
            draft,
            count,
            state,
            uniformSpeed,
            onUniformSpeedSelected,
            followServiceEnabled,
            onEnableFollowService,
            settingsExpanded,
            onSessionModeSelected,
            style,
            advancedExpanded,
            thymioPreflightPassed,
            onStyleChange,
            onCameraStartRequested,
            onStartRequested,
        )
    }
}

private fun isSettingsExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSettingsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAdvancedExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAdvancedExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isThymioPreflightPassed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setThymioPreflightPassed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
