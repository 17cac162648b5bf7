package com.evneza.teleprompter

import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.evneza.teleprompter.speech.AsrMode

/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The L suffix makes the whole
 * product a Long.
 */
private const val RECENT_WINDOW_MILLIS = 7L * 24 * 60 * 60 * 1000

/**
 * Keeps the creator flow's remembered state (route, draft, script list, selection, error and
 * create sheet) and shows the screen for the current phase and route.
 */
@Composable
fun PromptScreen(
    state: PromptUiState,
    initialScript: String,
    onScriptApplied: (String) -> Unit,
    onModeSelected: (AsrMode) -> Unit = {},
    onSessionModeSelected: (PromptSessionMode) -> Unit = {},
    uniformSpeed: Float = 5f,
    onUniformSpeedSelected: (Float) -> Unit = {},
    promptStyle: PromptStyleState = PromptStyleState.DEFAULT,
    onPromptStyleChange: (PromptStyleState) -> Unit = {},
    followServiceEnabled: Boolean = false,
    onEnableFollowService: () -> Unit = {},
    onStartRequested: () -> Unit,
    onCameraStartRequested: (String) -> Unit = {},
    onBackOne: () -> Unit,
    onLocateCurrent: () -> Unit,
    onTogglePaused: () -> Unit,
    onStop: () -> Unit,
    onReturnToSetup: () -> Unit = {},
    onRestartFromBeginning: () -> Unit = {},
    onManualAnchor: (charIndex: Int) -> Unit,
    frameClockNanos: () -> Long = { System.nanoTime() },
    onFirstFrame: (drawTimeNanos: Long, nowNanos: Long) -> Unit,
    homeRequest: Long = 0L,
    onEditedSave: (String) -> Unit = {},
    onEditedCancel: () -> Unit = {},
    onEditRequested: () -> Unit = {},
    onCloseFloating: () -> Unit = {},
    initialRoute: CreatorRoute = CreatorRoute.HOME,
    initialDraft: String = "\u5927\u5bb6\u597d\uff0c\u4eca\u5929\u6211\u4eec\u6765\u9a8c\u8bc1\u4e00\u6b3e\u771f\u6b63\u8ddf\u7740\u4eba\u8bf4\u8bdd\u8d70\u7684\u624b\u673a\u63d0\u8bcd\u5668\u3002\n\u5b83\u4e0d\u4f1a\u6839\u636e\u56fa\u5b9a\u901f\u5ea6\u731c\u6d4b\u4f60\u7684\u8fdb\u5ea6\uff0c\u800c\u662f\u5148\u542c\u6e05\u695a\uff0c\u518d\u51b3\u5b9a\u662f\u5426\u79fb\u52a8\u3002\n\u5f53\u4f60\u653e\u6162\u8bed\u901f\u65f6\uff0c\u6587\u5b57\u5e94\u8be5\u7a33\u7a33\u505c\u5728\u773c\u524d\u3002\n\u5f53\u4f60\u52a0\u5feb\u8bed\u901f\u65f6\uff0c\u5f53\u524d\u53e5\u5e94\u8be5\u53ca\u65f6\u8ddf\u4e0a\uff0c\u4f46\u4e0d\u80fd\u7a81\u7136\u8df3\u8fc7\u5173\u952e\u5185\u5bb9\u3002\n\u5982\u679c\u53ea\u662f\u77ed\u6682\u505c\u987f\uff0c\u63d0\u8bcd\u5668\u5fc5\u987b\u4fdd\u6301\u539f\u4f4d\uff0c\u4e0d\u80fd\u81ea\u987e\u81ea\u5f80\u4e0b\u6eda\u3002\n\u5982\u679c\u8bf4\u9519\u4e00\u4e2a\u8bcd\uff0c\u6216\u8005\u4e34\u65f6\u52a0\u4e00\u53e5\u53e3\u5934\u8bed\uff0c\u5b83\u4e5f\u4e0d\u5e94\u8be5\u7acb\u523b\u5931\u53bb\u4f4d\u7f6e\u3002\n\u53ea\u6709\u8fde\u7eed\u8bc1\u636e\u8db3\u591f\u53ef\u9760\u65f6\uff0c\u754c\u9762\u624d\u4f1a\u5207\u6362\u5230\u4e0b\u4e00\u53e5\u3002\n\u4e00\u65e6\u786e\u5b9e\u8ddf\u4e22\uff0c\u7528\u6237\u8fd8\u53ef\u4ee5\u76f4\u63a5\u70b9\u51fb\u4efb\u610f\u4e00\u53e5\uff0c\u9a6c\u4e0a\u6062\u590d\u8ddf\u968f\u3002\n\u8fd9\u6b21\u9a8c\u8bc1\u91cd\u70b9\u8bb0\u5f55\u8bc6\u522b\u3001\u5339\u914d\u548c\u754c\u9762\u6eda\u52a8\u5404\u9636\u6bb5\u7684\u5b9e\u9645\u5ef6\u8fdf\u3002\n\u6700\u7ec8\u76ee\u6807\uff0c\u662f\u8ba9\u53e3\u64ad\u8005\u628a\u6ce8\u610f\u529b\u653e\u5728\u8868\u8fbe\u4e0a\uff0c\u800c\u4e0d\u662f\u4e0d\u65ad\u8fc1\u5c31\u63d0\u8bcd\u5668\u3002",
    scriptLibrary: ScriptLibrary? = null,
    updateCheck: UpdateCheck = UpdateCheck.Idle,
    onCheckUpdate: () -> Unit = {}
) {
    // A different initialRoute resets the remembered route.
    val routeState = rememberSaveable(initialRoute) { mutableStateOf(initialRoute) }
    // Changing any of these keys rebuilds the draft from draftStateFor, dropping unsaved edits.
    val draftState = rememberSaveable(initialScript, initialDraft, initialRoute) {
        draftStateFor(initialRoute, initialDraft, initialScript)
    }
    val context = LocalContext.current
    // Falls back to a library built from the context when none is injected, and is rebuilt if
    // either key changes.
    val library = remember(context, scriptLibrary) { scriptLibrary ?: ScriptLibrary(context) }
    // Read once and not keyed on library, so the list changes only where setScripts is called or
    // scriptsState is passed on.
    val scriptsState = remember { mutableStateOf(library.list()) }
    // Null when the library has no selected script.
    val selectedIdState = rememberSaveable { mutableStateOf(library.selected()?.id) }
    // The error and create-sheet flags use plain remember, so they are lost on activity
    // recreation. Route, draft and selection survive it.
    val errorState = remember { mutableStateOf<String?>(null) }
    val createSheetState = remember { mutableStateOf(false) }

    // A new home request reloads the script list and returns to the home route.
    LaunchedEffect(homeRequest) {
        // Zero is the default, so the first launch does nothing. Only a changed positive value
        // reloads the list, and repeating the same value does not restart the effect.
        if (homeRequest > 0) {
            setScripts(scriptsState, library.list())
            setRoute(routeState, CreatorRoute.HOME)
        }
    }

    // Disabled on HOME so system back keeps its default behaviour there instead of being consumed.
    BackHandler(enabled = currentRoute(routeState) != CreatorRoute.HOME) {
        onBackPressed(onEditedCancel, routeState)
    }
    // Both dismissing and confirming clear the error, so the dialog shows at most one message at a
    // time.
    readError(errorState)?.let { message ->
        AlertDialog(
            onDismissRequest = { setError(errorState, null) },
            confirmButton = {
                TextButton(onClick = { setError(errorState, null) }) { ErrorDialogConfirmLabel() }
            },
            text = { Text(message) }
        )
    }

    // Phase takes precedence over route, so a running or paused session always shows the floating
    // controls, whichever route is remembered.
    when (state.phase) {
        Phase.RUNNING, Phase.PAUSED -> FloatingControlScreen(state, onEditRequested, onCloseFloating)
        // An error phase shows the prepare screen whatever the route is. Back goes to HOME here,
        // while the PREPARE route's back returns to EDITOR.
        Phase.ERROR -> PrepareScreen(
            state = state,
            draft = draftText(draftState),
            onSessionModeSelected = onSessionModeSelected,
            uniformSpeed = uniformSpeed,
            onUniformSpeedSelected = onUniformSpeedSelected,
            promptStyle = promptStyle,
            onPromptStyleChange = onPromptStyleChange,
            followServiceEnabled = followServiceEnabled,
            onEnableFollowService = onEnableFollowService,
            onStartRequested = onStartRequested,
            onCameraStartRequested = onCameraStartRequested,
            onBack = { setRoute(routeState, CreatorRoute.HOME) }
        )
        // The route is consulted only in these three phases.
        Phase.LOADING, Phase.READY, Phase.STOPPED -> when (currentRoute(routeState)) {
            CreatorRoute.HOME -> {
                HomeScreen(
                    list = readScripts(scriptsState),
                    onCreate = { setCreateSheetVisible(createSheetState, true) },
                    onSettings = { setRoute(routeState, CreatorRoute.SETTINGS) },
                    onOpen = { script -> openSavedScript(library, onScriptApplied, selectedIdState, draftState, routeState, script) },
                    onEdit = { script ->
                        setSelectedScriptId(selectedIdState, script.id)
                        setDraftText(draftState, script.text)
                        setRoute(routeState, CreatorRoute.EDITOR)
                    },
                    onFavorite = { script ->
                        library.setFavorite(script.id, !script.favorite)
                        setScripts(scriptsState, library.list())
                    }
                )
                // The sheet is drawn only on the HOME route. Creating blank clears the selected id
                // and the draft before opening the editor, so the editor does not start from the
                // last selected script.
                if (isCreateSheetVisible(createSheetState)) {
                    CreateScriptSheet(
                        onDismiss = { setCreateSheetVisible(createSheetState, false) },
                        onCreateBlank = {
                            setCreateSheetVisible(createSheetState, false)
                            setSelectedScriptId(selectedIdState, null)
                            setDraftText(draftState, "")
                            setRoute(routeState, CreatorRoute.EDITOR)
                        }
                    )
                }
            }
            // Both save actions go through saveDraft and differ only in the route taken
            // afterwards.
            CreatorRoute.EDITOR -> EditorScreen(
                draft = draftText(draftState),
                onDraftChange = { setDraftText(draftState, it) },
                onCancel = { onEditorCancel(onEditedCancel, routeState) },
                onSaveToHome = {
                    saveDraft(library, selectedIdState, draftState, onScriptApplied, onEditedSave, scriptsState, errorState, routeState, CreatorRoute.HOME)
                },
                onSaveAndPrepare = {
                    saveDraft(library, selectedIdState, draftState, onScriptApplied, onEditedSave, scriptsState, errorState, routeState, CreatorRoute.PREPARE)
                }
            )
            CreatorRoute.PREPARE -> PrepareScreen(
                state = state,
                draft = draftText(draftState),
                onSessionModeSelected = onSessionModeSelected,
                uniformSpeed = uniformSpeed,
                onUniformSpeedSelected = onUniformSpeedSelected,
                promptStyle = promptStyle,
                onPromptStyleChange = onPromptStyleChange,
                followServiceEnabled = followServiceEnabled,
                onEnableFollowService = onEnableFollowService,
                onStartRequested = onStartRequested,
                onCameraStartRequested = onCameraStartRequested,
                onBack = { setRoute(routeState, CreatorRoute.EDITOR) }
            )
            CreatorRoute.SETTINGS -> SettingsScreen(
                onBack = { setRoute(routeState, CreatorRoute.HOME) },
                updateCheck = updateCheck,
                onCheckUpdate = onCheckUpdate
            )
        }
    }
}
