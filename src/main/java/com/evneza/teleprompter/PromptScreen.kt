/*
 * Builds the creator flow: a home list of saved scripts, a create sheet, an editor, a prepare
 * screen for scene, scroll mode and style, and a floating-control view while a session runs.
 * PromptScreen owns the remembered state (route, draft, script list, selected id, error, sheet
 * flag) and passes it down as MutableState holders or callbacks. The session phase from
 * PromptUiState is checked before the route, so a running or failed session replaces the routed
 * screens. Saving goes through ScriptLibrary, then the onScriptApplied and onEditedSave callbacks,
 * then the route change; a failed save stays on the editor with an error dialog. Pure helpers at
 * the end compute reading time, relative edit time and the highlighted segment text.
 */
package com.evneza.teleprompter

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.teleprompter.speech.AsrMode
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Label content for the error dialog's confirm button; its RowScope receiver lets it be called
 * directly inside the button's row.
 */
private val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

/**
 * Content of the home screen's new-script button: a plus icon, a 6 dp gap and the label.
 */
private val newLabel: @Composable RowScope.() -> Unit = {
    CreatorIcon("plus", Color.White, size = 20.dp, strokeWidth = 2.2f)
    Spacer(Modifier.width(6.dp))
    Text("新建", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Placeholder shown in the home search field while the query is empty.
 */
private val searchPlaceholder: @Composable () -> Unit = {
    Text("搜索文稿标题或内容", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

private val emptyDraftRow: @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge("doc", 52)
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text("新建空白文稿", color = CreatorPalette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("从零开始写一篇新的台词", color = CreatorPalette.inkMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        }
        CreatorIcon("chevron-right", CreatorPalette.inkMuted, size = 20.dp)
    }
}

private val pastePlaceholder: @Composable () -> Unit = {
    Text("粘贴或输入你的文案，每段一行", color = CreatorPalette.inkMuted, fontSize = 17.sp)
}

private val enterPrompterLabel: @Composable RowScope.() -> Unit = {
    Text("进入提词", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

private val emptyPlaceholder: @Composable () -> Unit = {}

private val recommendedBadge: @Composable () -> Unit = {
    Text(
        "推荐",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = CreatorPalette.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

private val editLabel: @Composable RowScope.() -> Unit = {
    Text("编辑文稿", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. The L on the first factor
 * makes the whole product a Long.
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
    // Keyed on initialRoute, so a different starting route resets the route, while
    // rememberSaveable keeps the current route across recreation.
    val routeState = rememberSaveable(initialRoute) { mutableStateOf(initialRoute) }
    // Changing any of these keys rebuilds the draft from newDraftState, dropping unsaved edits.
    val draftState = rememberSaveable(initialScript, initialDraft, initialRoute) {
        // rememberSaveable can save the MutableState holder itself because its String value is
        // saveable. newDraftState picks which of the two strings seeds it.
        newDraftState(initialRoute, initialDraft, initialScript)
    }
    val context = LocalContext.current
    // Uses the library passed in when there is one, and otherwise builds one from the context.
    // Keying on both rebuilds it if either changes.
    val library = remember(context, scriptLibrary) { scriptLibrary ?: ScriptLibrary(context) }
    // Plain remember, so the list is loaded once when this enters composition and after
    // recreation. It is refreshed explicitly after saves, favourite toggles and home requests.
    val scriptsState = remember { mutableStateOf(library.list()) }
    // Seeded from the library's selected script and kept across recreation. This is the id
    // saveDraft passes to library.save. Editing a script sets it, and creating a blank draft sets
    // it to null.
    val selectedIdState = rememberSaveable { mutableStateOf(library.selected()?.id) }
    // A non-null value opens the error dialog below. It is not saved across recreation.
    val errorState = remember { mutableStateOf<String?>(null) }
    // Whether the create sheet is open over the home route.
    val createSheetState = remember { mutableStateOf(false) }

    // A new home request reloads the script list and returns to the home route. The value seen at
    // first composition is an old request (the counter lasts for the process), not a new one.
    val firstHomeRequest = remember { homeRequest }
    LaunchedEffect(homeRequest) {
        // The first launch does nothing. Only a changed positive value reloads the list, and
        // repeating the same value does not restart the effect.
        if (homeRequest > 0 && homeRequest != firstHomeRequest) {
            setScripts(scriptsState, library.list())
            setRoute(routeState, CreatorRoute.HOME)
        }
    }

    // Back is intercepted only away from the home route. On home the key falls through to the
    // activity's default handling. onPrepareBack chooses the target route and then runs
    // onEditedCancel on every intercepted back.
    BackHandler(enabled = routeOf(routeState) != CreatorRoute.HOME) {
        onPrepareBack(onEditedCancel, routeState)
    }
    // Dismissing and confirming both clear the error only. The draft is untouched, so the user can
    // retry the save.
    errorOf(errorState)?.let { message ->
        AlertDialog(
            onDismissRequest = { setError(errorState, null) },
            confirmButton = {
                TextButton(onClick = { setError(errorState, null) }) { gotItLabel() }
            },
            text = { Text(message) }
        )
    }

    // The session phase is checked before the route. A running or paused session shows only the
    // floating control panel, and an error phase shows the prepare screen with its error, whatever
    // route is stored.
    when (state.phase) {
        Phase.RUNNING, Phase.PAUSED -> FloatingControlScreen(state, onEditRequested, onCloseFloating)
        // In the error phase back goes to home, while on the PREPARE route it goes to the editor.
        Phase.ERROR -> PrepareScreen(
            state = state,
            draft = bodyOf(draftState),
            onSessionModeSelected = onSessionModeSelected,
            uniformSpeed = uniformSpeed,
            onUniformSpeedSelected = onUniformSpeedSelected,
            style = promptStyle,
            onStyleChange = onPromptStyleChange,
            followServiceEnabled = followServiceEnabled,
            onEnableFollowService = onEnableFollowService,
            onStartRequested = onStartRequested,
            onCameraStartRequested = onCameraStartRequested,
            onBack = { setRoute(routeState, CreatorRoute.HOME) }
        )
        // Only in the idle phases does the saved route choose the screen.
        Phase.LOADING, Phase.READY, Phase.STOPPED -> when (routeOf(routeState)) {
            CreatorRoute.HOME -> {
                // Opening a script selects it in the library and goes to PREPARE. Editing sets the
                // id and draft and goes to EDITOR without changing the library's selection.
                // Toggling favourite writes the flipped flag and reloads the whole list.
                HomeScreen(
                    scripts = savedScriptsOf(scriptsState),
                    onCreateScript = { setFlag(createSheetState, true) },
                    onOpenSettings = { setRoute(routeState, CreatorRoute.SETTINGS) },
                    onOpenScript = { script -> onScriptPicked(library, onScriptApplied, selectedIdState, draftState, routeState, script) },
                    onEditScript = { script ->
                        setScriptId(selectedIdState, script.id)
                        setBody(draftState, script.text)
                        setRoute(routeState, CreatorRoute.EDITOR)
                    },
                    onToggleFavorite = { script ->
                        library.setFavorite(script.id, !script.favorite)
                        setScripts(scriptsState, library.list())
                    }
                )
                // The sheet is drawn over the home screen. Creating a blank draft closes it,
                // clears the selected id (so saveDraft later passes null to library.save), empties
                // the draft and opens the editor.
                if (flagOf(createSheetState)) {
                    CreateScriptSheet(
                        onDismiss = { setFlag(createSheetState, false) },
                        onCreateBlank = {
                            setFlag(createSheetState, false)
                            setScriptId(selectedIdState, null)
                            setBody(draftState, "")
                            setRoute(routeState, CreatorRoute.EDITOR)
                        }
                    )
                }
            }
            // Both editor actions save first; only the target route differs, HOME for save and
            // PREPARE for entering the prompter. On a failed save the route stays EDITOR. Back
            // returns home and then runs onEditedCancel.
            CreatorRoute.EDITOR -> EditorScreen(
                draft = bodyOf(draftState),
                onDraftChange = { setBody(draftState, it) },
                onBack = { onHomeBack(onEditedCancel, routeState) },
                onSave = {
                    saveDraft(library, selectedIdState, draftState, onScriptApplied, onEditedSave, scriptsState, errorState, routeState, CreatorRoute.HOME)
                },
                onEnterPrompt = {
                    saveDraft(library, selectedIdState, draftState, onScriptApplied, onEditedSave, scriptsState, errorState, routeState, CreatorRoute.PREPARE)
                }
            )
            // Back from PREPARE returns to the editor, which is the same target onPrepareBack uses
            // for the system back key.
            CreatorRoute.PREPARE -> PrepareScreen(
                state = state,
                draft = bodyOf(draftState),
                onSessionModeSelected = onSessionModeSelected,
                uniformSpeed = uniformSpeed,
                onUniformSpeedSelected = onUniformSpeedSelected,
                style = promptStyle,
                onStyleChange = onPromptStyleChange,
                followServiceEnabled = followServiceEnabled,
                onEnableFollowService = onEnableFollowService,
                onStartRequested = onStartRequested,
                onCameraStartRequested = onCameraStartRequested,
                onBack = { setRoute(routeState, CreatorRoute.EDITOR) }
            )
            // Settings has its own sub-pages and back handling. Its back callback only returns to
            // HOME.
            CreatorRoute.SETTINGS -> SettingsScreen(
                onBack = { setRoute(routeState, CreatorRoute.HOME) },
                updateCheck = updateCheck,
                onCheckUpdate = onCheckUpdate
            )
        }
    }
}

/**
 * Saves the draft and, only when library.save succeeds, updates the remembered state: the id
 * becomes the saved script's id, so later saves pass the same id; the list is reloaded; any error
 * is cleared; the text goes to onScriptApplied and onEditedSave; and the route changes last. On
 * failure only the error message is set, so the id, route and draft stay as they were.
 */
private fun saveDraft(
    library: ScriptLibrary,
    scriptIdState: MutableState<String?>,
    bodyState: MutableState<String>,
    onScriptApplied: (String) -> Unit,
    onEditedSave: (String) -> Unit,
    savedScriptsState: MutableState<List<SavedScript>>,
    errorState: MutableState<String?>,
    routeState: MutableState<CreatorRoute>,
    route: CreatorRoute
) {
    // Only library.save runs inside runCatching; the onSuccess and onFailure blocks run outside
    // it.
    runCatching { library.save(scriptIdState.value, bodyState.value) }
        .onSuccess { saved ->
            scriptIdState.value = saved.id
            // Reloaded from the library instead of patched in memory, so the home list reflects
            // whatever the library now returns.
            savedScriptsState.value = library.list()
            errorState.value = null
            // In editor mode MainActivity passes a no-op here; otherwise this replaces the session
            // script. In editor mode onEditedSave then saves the draft through PrompterRuntime and
            // moves the task to the back.
            onScriptApplied(bodyState.value)
            onEditedSave(bodyState.value)
            // The route is set after both callbacks have run.
            routeState.value = route
        }
        .onFailure { errorState.value = "保存失败，请重试。你的文字仍保留在编辑器中。" }
}

/**
 * This accessor and the ones below are thin wrappers that read or write a MutableState holder's
 * value, so call sites never touch .value directly.
 */
private fun routeOf(states: MutableState<CreatorRoute>): CreatorRoute = states.value

private fun bodyOf(state: MutableState<String>): String = state.value

private fun scriptIdOf(state: MutableState<String?>): String? = state.value

private fun errorOf(state: MutableState<String?>): String? = state.value

private fun setRoute(state: MutableState<CreatorRoute>, route: CreatorRoute) { state.value = route }

private fun setBody(state: MutableState<String>, body: String) { state.value = body }

private fun setScriptId(state: MutableState<String?>, id: String?) { state.value = id }

private fun setError(state: MutableState<String?>, message: String?) { state.value = message }

private fun setScripts(state: MutableState<List<SavedScript>>, scripts: List<SavedScript>) { state.value = scripts }

/**
 * Only the EDITOR route starts from `draft`; every other route starts from `script`.
 */
private fun newDraftState(route: CreatorRoute, draft: String, script: String): MutableState<String> =
    mutableStateOf(if (route == CreatorRoute.EDITOR) draft else script)

private fun savedScriptsOf(state: MutableState<List<SavedScript>>): List<SavedScript> = state.value

/**
 * Reads the create sheet's open flag.
 */
private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets a boolean flag holder, here the create sheet's open state.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Back key handler. From PREPARE it goes to EDITOR; from EDITOR or SETTINGS it goes to HOME.
 * onBack (the caller's onEditedCancel) runs after the route change in both cases.
 */
private fun onPrepareBack(onBack: () -> Unit, routeState: MutableState<CreatorRoute>) {
    val targetRoute =
        if (routeOf(routeState) == CreatorRoute.PREPARE) CreatorRoute.EDITOR else CreatorRoute.HOME
    setRoute(routeState, targetRoute)
    onBack()
}

/**
 * Opening a script from the home list. It sets the id and draft, marks the script selected in the
 * library, hands the text to onLoadScript (the caller's onScriptApplied), and opens PREPARE.
 * Unlike editing, this changes the library's stored selection.
 */
private fun onScriptPicked(
    library: ScriptLibrary,
    onLoadScript: (String) -> Unit,
    scriptIdState: MutableState<String?>,
    bodyState: MutableState<String>,
    routeState: MutableState<CreatorRoute>,
    script: SavedScript
) {
    setScriptId(scriptIdState, script.id)
    setBody(bodyState, script.text)
    library.select(script.id)
    onLoadScript(script.text)
    setRoute(routeState, CreatorRoute.PREPARE)
}

/**
 * Returns to HOME first and then runs onBack, the caller's onEditedCancel.
 */
private fun onHomeBack(onBack: () -> Unit, routeState: MutableState<CreatorRoute>) {
    setRoute(routeState, CreatorRoute.HOME)
    onBack()
}

/** Home tabs, in display order; `testTag` names each tab for tests. */
enum class HomeTab(val label: String, val testTag: String) {
    ALL("全部", "home-tab-all"),
    RECENT("最近", "home-tab-recent"),
    FAVORITE("收藏", "home-tab-favorite"),
}

/** Sort orders offered by the home sort menu. */
enum class HomeSort(val label: String) {
    /**
     * The sorting for each entry is implemented in HomeScreen's when; the label is what the sort
     * menu shows.
     */
    RECENT("最近创建"),
    OLDEST("最早创建"),
    LONGEST("字数最多"),
}

/**
 * Holds the home screen's state and filtering, and hands them to [HomeContent] to draw.
 */
@Composable
private fun HomeScreen(
    scripts: List<SavedScript>,
    onCreateScript: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenScript: (SavedScript) -> Unit,
    onEditScript: (SavedScript) -> Unit,
    onToggleFavorite: (SavedScript) -> Unit
) {
    // Tab, sort, query and search visibility use `rememberSaveable` and survive recreation. The
    // sort menu's flag uses plain `remember`, so an open menu is not restored.
    val tabState = rememberSaveable { mutableStateOf(HomeTab.ALL) }
    val sortState = rememberSaveable { mutableStateOf(HomeSort.RECENT) }
    val queryState = rememberSaveable { mutableStateOf("") }
    val searchVisibleState = rememberSaveable { mutableStateOf(false) }
    val sortMenuState = remember { mutableStateOf(false) }
    val tab = tabState.value
    val sort = sortState.value
    val query = queryState.value
    // Read on every composition but not used as a key of the remember below. The RECENT filter
    // therefore keeps the time from the last recomputation until scripts, tab, sort or query
    // change.
    val now = System.currentTimeMillis()
    // Filters by tab, then by query, then sorts. It is recomputed only when one of the four keys
    // changes.
    val visibleScripts = remember(scripts, tab, sort, query) {
        // In the query filter that follows, a blank query, including one made only of spaces,
        // disables the text filter. Otherwise the title or the body must contain the query,
        // ignoring case.
        scripts
            .filter {
                when (tab) {
                    HomeTab.ALL -> true
                    // Seven days, inclusive. An `updated` later than `now` gives a negative
                    // difference and also passes.
                    HomeTab.RECENT -> now - it.updated <= RECENT_WINDOW_MILLIS
                    HomeTab.FAVORITE -> it.favorite
                }
            }
            .filter { query.isBlank() || it.title.contains(query, true) || it.text.contains(query, true) }
            .let { items ->
                when (sort) {
                    // sortedBy and sortedByDescending are stable, so scripts with equal keys keep
                    // the order the library returned.
                    HomeSort.RECENT -> items.sortedByDescending { it.updated }
                    HomeSort.OLDEST -> items.sortedBy { it.updated }
                    // Sorted by each script's stored characterCount, largest first.
                    HomeSort.LONGEST -> items.sortedByDescending { it.characterCount }
                }
            }
    }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("home-screen"),
        color = CreatorPalette.canvas
    ) {
        // The unfiltered list is passed as well, because the tab count and the empty-library check
        // use all scripts, not the filtered ones.
        HomeContent(
            scripts = scripts,
            onNewScript = onCreateScript,
            filteredScripts = visibleScripts,
            onOpenScript = onOpenScript,
            onEditScript = onEditScript,
            onToggleFavorite = onToggleFavorite,
            tabState = tabState,
            searchVisibleState = searchVisibleState,
            queryState = queryState,
            sortState = sortState,
            onOpenSettings = onOpenSettings,
            sortMenuState = sortMenuState,
        )
    }
}

/**
 * Layout for the home screen, with no state of its own. It reads and writes the holders passed in
 * from HomeScreen, so tab, search, sort and menu changes recompose HomeScreen and rerun its
 * filter.
 */
@Composable
fun HomeContent(
    scripts: List<SavedScript>,
    onNewScript: () -> Unit,
    filteredScripts: List<SavedScript>,
    onOpenScript: (SavedScript) -> Unit,
    onEditScript: (SavedScript) -> Unit,
    onToggleFavorite: (SavedScript) -> Unit,
    tabState: MutableState<HomeTab>,
    searchVisibleState: MutableState<Boolean>,
    queryState: MutableState<String>,
    sortState: MutableState<HomeSort>,
    onOpenSettings: () -> Unit,
    sortMenuState: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(26.dp))
            Text(
                "口播提词器",
                color = CreatorPalette.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("我的文稿", color = CreatorPalette.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Text("把想说的话，准备好。", color = CreatorPalette.inkMuted, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
                }
                Spacer(Modifier.width(12.dp))
                RoundIconButton("sliders", "home-settings", CreatorPalette.ink, onOpenSettings)
                Spacer(Modifier.width(6.dp))
                Button(
                    onClick = onNewScript,
                    modifier = Modifier.height(46.dp).testTag("new-script"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary, contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp)
                ) {
                    newLabel()
                }
            }
            // The ALL tab shows the total number of scripts, not the filtered number. Closing
            // search also clears the query, so a hidden search box never filters the list.
            HomeTabBar(
                selected = tabState.value,
                onSelected = { tabState.value = it },
                totalCount = scripts.size,
                searchVisible = searchVisibleState.value,
                onSearchToggle = {
                    searchVisibleState.value = !searchVisibleState.value
                    if (!searchVisibleState.value) queryState.value = ""
                },
                menuOpen = sortMenuState.value,
                onMenuOpen = { sortMenuState.value = it },
                currentSort = sortState.value,
                onSortSelected = { sortState.value = it }
            )
            // The field exists only while search is visible. Each keystroke updates queryState,
            // which is a key of HomeScreen's filter.
            if (searchVisibleState.value) {
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("home-search"),
                    placeholder = { searchPlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = CreatorPalette.paper,
                        unfocusedContainerColor = CreatorPalette.paper,
                        focusedBorderColor = CreatorPalette.primary,
                        unfocusedBorderColor = CreatorPalette.divider
                    )
                )
            }
            Spacer(Modifier.height(14.dp))
        }
        // Three empty cases. No scripts at all offers a create action. Scripts exist but none pass
        // the filters shows a tab-specific message without an action. Otherwise the list is shown.
        if (scripts.isEmpty()) {
            EmptyLibrary(
                title = "从第一份文稿开始",
                detail = "粘贴文案，选择提词方式，然后开拍。",
                actionLabel = "新建文稿",
                onAction = onNewScript
            )
        } else if (filteredScripts.isEmpty()) {
            // On the ALL tab every script passes the tab filter, so only the search query can
            // empty the result; hence the keyword hint.
            val title = when (tabState.value) {
                HomeTab.ALL -> "没有匹配的文稿"
                HomeTab.RECENT -> "最近 7 天没有编辑记录"
                HomeTab.FAVORITE -> "还没有收藏的文稿"
            }
            val subtitle = when (tabState.value) {
                HomeTab.ALL -> "换个关键词再试试。"
                HomeTab.RECENT -> "切换到“全部”，可以看到更早的文稿。"
                HomeTab.FAVORITE -> "在文稿卡片右上角选择“收藏”，就会出现在这里。"
            }
            EmptyLibrary(title = title, detail = subtitle, actionLabel = null, onAction = {})
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Items are keyed by script id, so each card keeps its identity, and its
                // remembered menu state, when the list is re-sorted or filtered.
                items(filteredScripts, key = { it.id }) { script ->
                    ScriptCard(
                        script = script,
                        onStart = { onOpenScript(script) },
                        onEdit = { onEditScript(script) },
                        onToggleFavorite = { onToggleFavorite(script) }
                    )
                }
            }
        }
    }
}

// Tab bar at the top of the home screen: the tab items with their indicators,
// the search toggle, and the sort button with its menu.
@Composable
private fun HomeTabBar(
    selected: HomeTab,
    onSelected: (HomeTab) -> Unit,
    totalCount: Int,
    searchVisible: Boolean,
    onSearchToggle: () -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    currentSort: HomeSort,
    onSortSelected: (HomeSort) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One column per tab, in enum order. The active tab gets the primary colour, bold text and
        // a visible bar. Inactive tabs get a transparent bar of the same size, so the row does not
        // shift when the selection changes.
        HomeTab.entries.forEach { tab ->
            val active = tab == selected
            Column(
                modifier = Modifier
                    .testTag(tab.testTag)
                    .clickable { onSelected(tab) }
                    .padding(horizontal = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the ALL label carries the count, for example "全部 12".
                val label = if (tab == HomeTab.ALL) "${tab.label} $totalCount" else tab.label
                Text(
                    text = label,
                    color = if (active) CreatorPalette.primary else CreatorPalette.inkMuted,
                    fontSize = 18.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(5.dp))
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(3.dp)
                        .background(
                            color = if (active) CreatorPalette.primary else Color.Transparent,
                            shape = RoundedCornerShape(2.dp)
                        )
                )
            }
        }
        // The weighted spacer pushes the search and sort buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        RoundIconButton(
            "search",
            "home-search-toggle",
            if (searchVisible) CreatorPalette.primary else CreatorPalette.ink,
            onSearchToggle
        )
        // The Box anchors the DropdownMenu to the sort button's position.
        Box {
            RoundIconButton(
                "filter",
                "home-sort",
                if (menuOpen) CreatorPalette.primary else CreatorPalette.ink,
                { onMenuOpen(true) }
            )
            // Choosing an item sets the sort and closes the menu. Tapping outside only closes it.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { onMenuOpen(false) }
            ) {
                HomeSort.entries.forEach { sort ->
                    val chosen = sort == currentSort
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = sort.label,
                                color = if (chosen) CreatorPalette.primary else CreatorPalette.ink,
                                fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            onSortSelected(sort)
                            onMenuOpen(false)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A 40 dp square tap target with a centred 23 dp icon. The home screen uses it for settings,
 * search and sort.
 */
@Composable
private fun RoundIconButton(icon: String, testTag: String, tint: Color, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).testTag(testTag).clickable(onClick = onClick), contentAlignment = Alignment.Center) { CreatorIcon(icon, tint, Modifier, 23.dp, 2f) }
}
/**
 * One card in the home list. Its menu state uses plain remember, so it resets if the card leaves
 * composition. The favourite item reports the tap and closes the menu; its label follows the
 * script's current flag.
 */
@Composable
internal fun ScriptCard(
    script: SavedScript,
    onStart: () -> Unit,
    onEdit: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open state of this card's overflow menu, local to the card.
    var menuExpanded by remember { mutableStateOf(false) }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        border = BorderStroke(1.dp, Color(0xFFF0EBF9))
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    script.title,
                    Modifier.weight(1f).padding(top = 6.dp),
                    color = CreatorPalette.ink,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Box {
                    Box(
                        Modifier
                            .size(32.dp)
                            .testTag("script-menu-${script.id}")
                            .clickable { menuExpanded = true },
                        contentAlignment = Alignment.Center
                    ) {
                        CreatorIcon("more", CreatorPalette.ink, size = 22.dp)
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text(if (script.favorite) "取消收藏" else "收藏") },
                            onClick = {
                                onToggleFavorite()
                                menuExpanded = false
                            },
                            modifier = Modifier.testTag("script-favorite-${script.id}")
                        )
                    }
                }
            }
            // Newlines become spaces and the ends are trimmed, so the two-line preview reads as
            // one paragraph rather than breaking at the first line.
            Text(
                script.text.replace('\n', ' ').trim(),
                Modifier.padding(top = 8.dp),
                color = CreatorPalette.inkMuted,
                fontSize = 16.sp,
                lineHeight = 25.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The meta line joins the stored character count with relativeEditTime of updated,
                // for example "120 字 · 3 小时前编辑"; it is cut with an ellipsis on narrow cards.
                Text(
                    "${script.characterCount} 字 · ${relativeEditTime(script.updated)}",
                    Modifier.weight(1f),
                    color = CreatorPalette.inkMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(5.dp))
                // The test tags include the script id, so tests can target one card's buttons.
                TextActionButton("编辑", onEdit, "script-edit-${script.id}")
                Spacer(Modifier.width(7.dp))
                PrimaryActionButton("开始提词", onStart, "script-start-${script.id}", "chevron-right")
            }
        }
    }
}

/**
 * A centred message block. The action button is added only when actionLabel is non-null, so
 * callers pass null and an empty lambda to get a message with no button.
 */
@Composable private fun EmptyLibrary(title: String, detail: String, actionLabel: String?, onAction: () -> Unit) = Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 54.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, color = CreatorPalette.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
    Text(detail, color = CreatorPalette.inkMuted, fontSize = 15.sp, textAlign = TextAlign.Center)
    if (actionLabel != null) { Spacer(Modifier.height(6.dp)); Button(onClick = onAction, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary)) { Text(actionLabel, fontWeight = FontWeight.SemiBold) } }
}

/**
 * The test tag is applied only when one is given; Modifier.then with a bare Modifier leaves the
 * chain unchanged.
 */
@Composable private fun PrimaryActionButton(label: String, onClick: () -> Unit, testTag: String? = null, trailingIcon: String? = null) = Surface(Modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = CreatorPalette.primary) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (trailingIcon != null) { Spacer(Modifier.width(5.dp)); CreatorIcon(trailingIcon, Color.White, size = 16.dp, strokeWidth = 2.1f) }
    }
}

/**
 * The secondary counterpart of PrimaryActionButton, with a neutral fill, ink text and the same
 * optional test tag handling.
 */
@Composable private fun TextActionButton(label: String, onClick: () -> Unit, testTag: String? = null) = Surface(
    Modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier).clickable(onClick = onClick),
    shape = RoundedCornerShape(12.dp), color = CreatorPalette.neutral
) { Text(label, Modifier.padding(horizontal = 12.dp, vertical = 11.dp), color = CreatorPalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

// Clears the script card's state flag, then runs the click action.
private fun dismissScriptCard(onClick: () -> Unit, state: MutableState<Boolean>) { state.value = false; onClick() }

/** Corner shape of the create sheet's dark (inverse) icon tile. */
private val InverseCreatorShape = RoundedCornerShape(15.dp)

/**
 * Bottom sheet with a single choice, a blank script. Dismissal and the choice are both reported to
 * the caller, which closes the sheet by clearing its flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateScriptSheet(
    onDismiss: () -> Unit,
    onCreateBlank: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "新建文稿",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = CreatorPalette.ink
            )
            Text(
                text = "选择创建方式",
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 16.sp,
                color = CreatorPalette.inkMuted
            )
            Spacer(modifier = Modifier.height(18.dp))
            // The whole card is the tap target for creating a blank script.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("create-blank-script")
                    .clickable(onClick = onCreateBlank),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
                border = BorderStroke(1.dp, CreatorPalette.divider)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        modifier = Modifier.size(50.dp),
                        shape = InverseCreatorShape,
                        color = CreatorPalette.ink
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Outlined.EditNote,
                                contentDescription = null,
                                tint = CreatorPalette.paper,
                                modifier = Modifier.size(25.dp)
                            )
                        }
                    }
                    Text(
                        text = "空白文稿",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = CreatorPalette.ink
                    )
                    Text(
                        text = "从这个版本的空白提词稿开始",
                        fontSize = 13.sp,
                        color = CreatorPalette.inkMuted
                    )
                }
            }
            Text(
                text = "写好后可以随时回到这里，继续修改或开始提词。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                fontSize = 13.sp,
                color = CreatorPalette.inkMuted,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Outer editor. It owns the expanded flag and delegates drawing to the overload below with the
 * same name; the named arguments in the call select that overload.
 */
@Composable
private fun EditorScreen(
    draft: String,
    onDraftChange: (String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onEnterPrompt: () -> Unit
) {
    // Saved with rememberSaveable so the expanded or collapsed editor survives rotation and
    // activity recreation. It starts collapsed, and only the editor panel's toggle changes it.
    val editorExpanded = rememberSaveable { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("editor-screen"),
        color = CreatorPalette.canvas
    ) {
        // The content holds no state of its own; its panel toggles editorExpanded in place.
        EditorScreen(
            script = draft,
            onScriptChange = onDraftChange,
            editorState = editorExpanded,
            onBack = onBack,
            onSave = onSave,
            onSaveAndStart = onEnterPrompt,
        )
    }
}

// Editor screen: top bar with a save action, the scrollable text card with a
// character count, and the save button pinned at the bottom.
@Composable
private fun EditorScreen(
    script: String,
    onScriptChange: (String) -> Unit,
    editorState: MutableState<Boolean>,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onSaveAndStart: () -> Unit,
) {
    // imePadding lifts the bottom button above the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
    ) {
        ScreenTopBar(
            title = "编辑台词",
            onBack = onBack,
            backTestTag = "editor-back",
        ) {
            // Save is enabled only for non-blank text, so a draft made only of whitespace cannot
            // be saved from either button.
            Text(
                modifier = Modifier
                    .testTag("editor-save")
                    .clickable(enabled = script.isNotBlank(), onClick = onSave)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                text = "保存",
                color = if (script.isNotBlank()) CreatorPalette.primary else CreatorPalette.inkMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The weighted scrolling column takes the space between the top bar and the pinned bottom
        // button.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Text(
                text = "写下你想说的，或直接粘贴文案。",
                color = CreatorPalette.inkMuted,
                fontSize = 16.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .creatorCardShadow(),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
            ) {
                EditorScriptPanel(
                    script,
                    onScriptChange,
                    editorState,
                )
            }
            // Only non-whitespace characters are counted.
            val charCount = script.count { !it.isWhitespace() }
            // For example, the text "ab c" followed by a newline counts 3 characters.
            Text(
                text = "$charCount 字 · 建议按表达节奏分段",
                modifier = Modifier.padding(top = 12.dp),
                color = CreatorPalette.inkMuted,
                fontSize = 15.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // Disabled for blank text, the same rule as the top save action, so saveDraft never
            // runs for a blank draft from this screen.
            Button(
                onClick = onSaveAndStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = script.isNotBlank(),
                shape = creatorPillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CreatorPalette.primary,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = "保存并开始提词",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// Content of the script editor panel: a title row, the script text field and the
// expand/collapse toggle that switches the editor between a tall and a short height.
@Composable
private fun EditorScriptPanel(text: String, onTextChange: (String) -> Unit, expandedState: MutableState<Boolean>) {
    // Lays out the panel: a title row, the text field, then the expand toggle aligned to the end.
    Column(Modifier.fillMaxWidth().padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge("doc", 38)
            Text("口播文案", color = CreatorPalette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp))
        }
        Spacer(Modifier.height(8.dp))
        // The height switches between 420 dp expanded and 262 dp collapsed, driven by the shared
        // flag.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth().height(if (expandedState.value) 420.dp else 262.dp).testTag("script-editor"),
            textStyle = TextStyle(color = CreatorPalette.ink, fontSize = 19.sp, lineHeight = 32.sp),
            placeholder = { Text("粘贴或输入口播文案") },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = CreatorPalette.primary,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Toggling writes the flag owned by the outer EditorScreen, which keeps it across
            // recreation.
            Box(
                modifier = Modifier.size(38.dp).testTag("editor-expand").background(CreatorPalette.neutral, RoundedCornerShape(11.dp))
                    .clickable { expandedState.value = !expandedState.value },
                contentAlignment = Alignment.Center,
            ) { CreatorIcon(if (expandedState.value) "minimize" else "expand", CreatorPalette.ink, size = 20.dp) }
        }
    }
}

/**
 * Holds the scene flag and the two panel flags, counts the draft's characters, and passes
 * everything positionally to prepareScreenContent.
 */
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
    // Saved with rememberSaveable so the scene and the open panels stay across rotation. A fresh
    // screen starts on the floating scene with the panels collapsed.
    val cameraScene = rememberSaveable { mutableStateOf(false) }
    // Whether the font size presets and slider are shown.
    val fontPanelExpanded = rememberSaveable { mutableStateOf(false) }
    // Whether the background mask presets and slider are shown.
    val framePanelExpanded = rememberSaveable { mutableStateOf(false) }
    // Number of non-whitespace characters in the draft.
    val count = draft.count { !it.isWhitespace() }
    Surface(
        modifier = Modifier.fillMaxSize().testTag("prepare-screen"),
        color = CreatorPalette.canvas,
    ) {
        // Arguments are positional, so their order must match prepareScreenContent's parameters.
        // The three MutableState<Boolean> flags share a type, and swapping them would still
        // compile.
        prepareScreenContent(
            onBack,
            draft,
            count,
            state,
            uniformSpeed,
            onUniformSpeedSelected,
            followServiceEnabled,
            onEnableFollowService,
            cameraScene,
            onSessionModeSelected,
            style,
            fontPanelExpanded,
            framePanelExpanded,
            onStyleChange,
            onCameraStartRequested,
            onStartRequested,
        )
    }
}

private fun isCameraScene(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCameraScene(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFontPanelExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFontPanelExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFramePanelExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFramePanelExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Content of the prepare screen: script card, scene and scroll-mode pickers, speed and
// follow-service controls, status messages, prompt settings card and the start button.
@Composable
private fun prepareScreenContent(
    onBack: () -> Unit,
    text: String,
    charCount: Int,
    uiState: PromptUiState,
    scrollSpeed: Float,
    onSpeedChange: (Float) -> Unit,
    followServiceReady: Boolean,
    onFollowServiceClick: () -> Unit,
    cameraScene: MutableState<Boolean>,
    onSessionModeChange: (PromptSessionMode) -> Unit,
    promptStyle: PromptStyleState,
    fontPanelExpanded: MutableState<Boolean>,
    framePanelExpanded: MutableState<Boolean>,
    onStyleChange: (PromptStyleState) -> Unit,
    onStartWithText: (String) -> Unit,
    onStartWithoutText: () -> Unit,
) {
    // PrepareScreen binds onStartWithText to the camera start, which receives the draft text, and
    // onStartWithoutText to the floating start. Which one runs depends on the local scene flag.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
    ) {
        ScreenTopBar("开拍设置", onBack, "prepare-back")

        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
        ) {
            // 当前文稿卡
            val preview = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(32) ?: "你的文稿"
            // The title is the first non-blank line, trimmed and cut to 32 characters, for example
            // "  Hello world " becomes "Hello world". It falls back to a default when every line
            // is blank. Tapping the card goes back.
            CurrentScriptCard(preview, charCount, onBack)

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("提词方式")
            Spacer(modifier = Modifier.height(12.dp))
            // The scene is local UI state only. It changes which start callback the bottom button
            // calls, and the button's icon and label.
            SegmentedControl {
                // The sixth positional argument is recommended, so the floating scene carries the
                // recommendation tag.
                SegmentButton(
                    "悬浮提词",
                    "screen",
                    !cameraScene.value,
                    { cameraScene.value = false },
                    Modifier.weight(1f).testTag("floating-scene"),
                    true,
                )
                SegmentButton(
                    "拍摄提词",
                    "video",
                    cameraScene.value,
                    { cameraScene.value = true },
                    Modifier.weight(1f).testTag("camera-scene"),
                )
            }
            HelperText(
                if (cameraScene.value) {
                    "应用内录像，原声与跟随同步；台词不会录入成片。"
                } else {
                    "悬浮在其他应用上方提词，适合配合相机使用。"
                },
            )

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("滚动方式")
            Spacer(modifier = Modifier.height(12.dp))
            // Selection comes from uiState and taps go through onSessionModeChange, so the
            // highlight follows the controller rather than a local flag. Both buttons are disabled
            // while the phase is LOADING.
            SegmentedControl {
                // Positional true is recommended, and the next argument is enabled.
                SegmentButton(
                    "AI 跟随",
                    "wave",
                    uiState.sessionMode == PromptSessionMode.AI_FOLLOW,
                    { onSessionModeChange(PromptSessionMode.AI_FOLLOW) },
                    Modifier.weight(1f).testTag("ai-follow-mode"),
                    true,
                    uiState.phase != Phase.LOADING,
                )
                SegmentButton(
                    "匀速滚动",
                    "clock",
                    uiState.sessionMode == PromptSessionMode.UNIFORM,
                    { onSessionModeChange(PromptSessionMode.UNIFORM) },
                    Modifier.weight(1f).testTag("uniform-prompt-mode"),
                    enabled = uiState.phase != Phase.LOADING,
                )
            }
            HelperText(
                if (uiState.sessionMode == PromptSessionMode.AI_FOLLOW) {
                    "你说到哪，台词跟到哪 · 本地运行。"
                } else {
                    "按设定速度自动滚动，可随时暂停调速。"
                },
            )
            // The slider covers 1 to 12 characters a second. The label rounds, so 5.4 shows 5 and
            // 5.5 shows 6.
            if (uiState.sessionMode == PromptSessionMode.UNIFORM) {
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("滚动速度", color = CreatorPalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    Text("${scrollSpeed.roundToInt()} 字/秒", color = CreatorPalette.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                CreatorSlider(
                    scrollSpeed,
                    onSpeedChange,
                    1f..12f,
                    Modifier.testTag("prepare-speed-slider"),
                )
            }

            // The banner appears only for AI follow, which is the mode that needs the
            // accessibility service.
            if (uiState.sessionMode == PromptSessionMode.AI_FOLLOW) {
                Spacer(modifier = Modifier.height(14.dp))
                FollowServiceBanner(followServiceReady, onFollowServiceClick)
            }

            // Names the selected recognition mode while loading.
            if (uiState.phase == Phase.LOADING) {
                Spacer(modifier = Modifier.height(14.dp))
                Text("正在准备${modeDisplayName(uiState.selectedMode)}", color = CreatorPalette.primaryDeep, fontSize = 15.sp)
            }
            // A present errorMessage is shown with a prefix; otherwise a generic load failure text
            // appears.
            if (uiState.phase == Phase.ERROR) {
                Spacer(modifier = Modifier.height(14.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = creatorControlShape,
                    color = Color(0xFFFFE9E7),
                ) {
                    Text(
                        text = uiState.errorMessage?.let { "启动失败：$it" } ?: "模型或文稿载入失败",
                        modifier = Modifier.padding(14.dp),
                        color = Color(0xFFB3261E),
                        fontSize = 15.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("提词设置")
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().creatorCardShadow(),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
            ) {
                PrepareSettingsColumn(promptStyle, fontPanelExpanded, framePanelExpanded, onStyleChange)
            }
            Spacer(modifier = Modifier.height(18.dp))
        }

        // 底部栏
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // Enabled only in the READY phase with non-blank text, so LOADING, ERROR and STOPPED
            // all disable it.
            Button(
                onClick = { if (cameraScene.value) onStartWithText(text) else onStartWithoutText() },
                modifier = Modifier.fillMaxWidth().height(54.dp).testTag("prepare-start"),
                enabled = uiState.phase == Phase.READY && text.isNotBlank(),
                shape = creatorPillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CreatorPalette.primary,
                    contentColor = Color.White,
                ),
            ) {
                CreatorIcon(if (cameraScene.value) "video" else "screen", Color.White, size = 21.dp)
                Spacer(modifier = Modifier.width(9.dp))
                Text(if (cameraScene.value) "开始拍摄提词" else "开始悬浮提词", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// Settings column of the prepare screen: font size and background mask rows with their
// expandable presets, and the unread text colour choices.
@Composable
private fun PrepareSettingsColumn(
    promptStyle: PromptStyleState,
    fontPanelExpanded: MutableState<Boolean>,
    framePanelExpanded: MutableState<Boolean>,
    onPromptStyleChange: (PromptStyleState) -> Unit,
) {
    // The label pairs the bucket name with the rounded size; for example, 22.4 sp gives "中 22".
    val fontLabel = "${fontBucketLabel(promptStyle.fontSizeSp)} ${promptStyle.fontSizeSp.roundToInt()}"
    Column(Modifier.fillMaxWidth()) {
        SettingRow(
            "text-size",
            "文字大小",
            fontLabel,
            fontPanelExpanded.value,
            "prepare-font-size",
        ) {
            // Tapping the row only toggles the panel; it does not change the style.
            fontPanelExpanded.value = !fontPanelExpanded.value
        }
        if (fontPanelExpanded.value) {
            Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp)) {
                // Slider moves go through setFontSize, within the bounds MIN_PROMPT_FONT_SP to
                // MAX_PROMPT_FONT_SP.
                CreatorSlider(
                    value = promptStyle.fontSizeSp,
                    onValueChange = { onPromptStyleChange(promptStyle.setFontSize(it)) },
                    valueRange = MIN_PROMPT_FONT_SP..MAX_PROMPT_FONT_SP,
                    modifier = Modifier.testTag("prepare-font-size-slider"),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Presets are 12, 24 and 32. A chip counts as selected when the size is within
                    // 0.5 sp of it, so 24.3 still marks the 24 chip. Chips go through
                    // setFontSizePreset, not setFontSize.
                    listOf("小" to 12f, "中" to 24f, "大" to 32f).forEach { (label, value) ->
                        PresetChip(
                            label = "$label ${value.roundToInt()}",
                            selected = abs(promptStyle.fontSizeSp - value) < 0.5f,
                            onClick = { onPromptStyleChange(promptStyle.setFontSizePreset(value)) },
                            modifier = Modifier.weight(1f).testTag("prepare-font-preset-$label"),
                        )
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(start = 18.dp), color = CreatorPalette.divider)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CreatorIcon("palette", color = CreatorPalette.ink, size = 23.dp)
            Text(
                "未读文字颜色",
                Modifier.weight(1f).padding(start = 14.dp),
                color = CreatorPalette.ink,
                fontSize = 16.sp,
                maxLines = 1,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One swatch per PromptTextColor entry. The selected one gets a 2 dp primary
                // border and a check mark, and the others a faint 1 dp border.
                PromptTextColor.entries.forEach { option ->
                    val selected = promptStyle.textColor == option
                    Surface(
                        modifier = Modifier
                            .size(26.dp)
                            .testTag("prepare-color-${option.name}")
                            .clickable { onPromptStyleChange(promptStyle.setTextColor(option)) },
                        shape = RoundedCornerShape(8.dp),
                        color = option.color,
                        border = BorderStroke(
                            if (selected) 2.dp else 1.dp,
                            if (selected) CreatorPalette.primary else Color(0x1A101B2D),
                        ),
                    ) {
                        if (selected) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CreatorIcon("check", color = CreatorPalette.ink, size = 17.dp, strokeWidth = 2.2f)
                            }
                        }
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(start = 18.dp), color = CreatorPalette.divider)

        // Alpha is shown as a rounded percentage; for example, 0.6 gives 60%.
        SettingRow(
            "contrast",
            "背景遮罩",
            "${(promptStyle.frameAlpha * 100f).roundToInt()}%",
            framePanelExpanded.value,
            "prepare-background-alpha",
        ) {
            framePanelExpanded.value = !framePanelExpanded.value
        }
        if (framePanelExpanded.value) {
            Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp)) {
                CreatorSlider(
                    value = promptStyle.frameAlpha,
                    onValueChange = { onPromptStyleChange(promptStyle.setFrameAlpha(it)) },
                    valueRange = PROMPT_FRAME_ALPHA_RANGE,
                    modifier = Modifier.testTag("prepare-background-alpha-slider"),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Presets at 0, 0.6 and 1, with a 0.01 tolerance for the selected chip. Slider
                    // moves use setFrameAlpha and chips use setFrameAlphaPreset.
                    listOf("全透明" to 0f, "均衡" to 0.6f, "全遮罩" to 1f).forEach { (label, value) ->
                        PresetChip(
                            label = label,
                            selected = abs(promptStyle.frameAlpha - value) < 0.01f,
                            onClick = { onPromptStyleChange(promptStyle.setFrameAlphaPreset(value)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Summary card for the draft on the prepare screen. The whole card is clickable and calls the back
 * action it is given.
 */
@Composable
private fun CurrentScriptCard(
    title: String,
    characterCount: Int,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .creatorCardShadow()
            .testTag("prepare-current-script")
            .clickable(onClick = onClick),
        shape = creatorCardShape,
        color = CreatorPalette.paper
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconBadge("doc", 54)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 14.dp)
            ) {
                Text("当前文稿", color = CreatorPalette.inkMuted, fontSize = 14.sp)
                Text(
                    title,
                    modifier = Modifier.padding(top = 3.dp),
                    color = CreatorPalette.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // estimateReadingSeconds assumes four characters a second; for example, 130
                // characters gives 32.5, which rounds to 33.
                Text(
                    "$characterCount 字 · 预计 ${estimateReadingSeconds(characterCount)} 秒",
                    modifier = Modifier.padding(top = 3.dp),
                    color = CreatorPalette.inkMuted,
                    fontSize = 15.sp
                )
            }
            CreatorIcon("chevron-right", color = CreatorPalette.inkMuted, size = 20.dp)
        }
    }
}

/**
 * Back button at the start, centred title and an optional action at the end, all placed in one
 * Box. The title stays centred whatever the action's width.
 */
@Composable
private fun ScreenTopBar(
    title: String,
    onBack: () -> Unit,
    backTestTag: String,
    action: @Composable () -> Unit = {}
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .testTag(backTestTag)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            CreatorIcon(
                name = "back",
                color = CreatorPalette.ink,
                size = 24.dp,
                strokeWidth = 2.1f
            )
        }
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = title,
            color = CreatorPalette.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            action()
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = CreatorPalette.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun HelperText(text: String) {
    Text(
        modifier = Modifier.padding(top = 10.dp),
        text = text,
        color = CreatorPalette.inkMuted,
        fontSize = 15.sp
    )
}

/**
 * A 58 dp track with 4 dp padding and gaps. The caller's buttons set their own weights in the
 * RowScope.
 */
@Composable
private fun SegmentedControl(content: @Composable RowScope.() -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        shape = RoundedCornerShape(16.dp),
        color = CreatorPalette.neutral
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

/**
 * Colour precedence: selected gives white, otherwise enabled gives ink, otherwise muted. A
 * selected button keeps its fill even when disabled.
 */
@Composable
private fun SegmentButton(
    label: String,
    icon: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    recommended: Boolean = false,
    enabled: Boolean = true
) {
    val contentColor = when {
        selected -> Color.White
        enabled -> CreatorPalette.ink
        else -> CreatorPalette.inkMuted
    }
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(enabled = enabled, onClick = onClick),
        shape = creatorControlShape,
        color = if (selected) CreatorPalette.primary else Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CreatorIcon(icon, contentColor, size = 21.dp)
            Spacer(Modifier.width(7.dp))
            Text(
                label,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
            // The tag's background switches to white when selected, so it stays visible on the
            // primary fill.
            if (recommended) {
                Spacer(Modifier.width(7.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) Color.White else CreatorPalette.primarySoft
                ) {
                    Text("今日推荐", color = CreatorPalette.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

/**
 * Clickable only while the service is off. When it is on, the banner only reports the state.
 */
@Composable
private fun FollowServiceBanner(enabled: Boolean, onEnable: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("follow-service-banner")
            .clickable(enabled = !enabled, onClick = onEnable),
        shape = creatorControlShape,
        color = if (enabled) CreatorPalette.successSoft else CreatorPalette.warningSoft
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(
                        if (enabled) CreatorPalette.success else CreatorPalette.warning,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                CreatorIcon(
                    if (enabled) "check" else "plus",
                    Color.White,
                    size = 14.dp,
                    strokeWidth = 2.4f
                )
            }
            Text(
                text = if (enabled) "AI 跟随服务已开启" else "AI 跟随服务未开启，点此去开启",
                color = if (enabled) CreatorPalette.success else CreatorPalette.warning,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            )
            CreatorIcon(
                "chevron-right",
                if (enabled) CreatorPalette.success else CreatorPalette.warning,
                size = 18.dp
            )
        }
    }
}

/**
 * Expandable settings row. The chevron points down while expanded, and the whole row toggles
 * through onClick.
 */
@Composable
private fun SettingRow(
    icon: String,
    label: String,
    value: String,
    expanded: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 17.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CreatorIcon(icon, CreatorPalette.ink, size = 23.dp)
        Text(label, Modifier.weight(1f).padding(start = 14.dp), color = CreatorPalette.ink, fontSize = 16.sp)
        Text(value, color = CreatorPalette.inkMuted, fontSize = 16.sp)
        Spacer(Modifier.width(4.dp))
        CreatorIcon(if (expanded) "chevron-down" else "chevron-right", CreatorPalette.inkMuted, size = 18.dp)
    }
}

/**
 * Selectable chip. Selection changes the fill, the border and the text weight; the caller decides
 * what selected means.
 */
@Composable
private fun PresetChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(11.dp),
        color = if (selected) CreatorPalette.primarySoft else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) CreatorPalette.primary else CreatorPalette.divider),
    ) {
        Text(label, Modifier.fillMaxWidth().padding(vertical = 9.dp), color = if (selected) CreatorPalette.primary else CreatorPalette.inkMuted, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.Center)
    }
}

/**
 * The corner radius scales with size, so 54 gives about 15.9 dp. The icon is half the size, 27 dp
 * for a 54 badge.
 */
@Composable
internal fun IconBadge(icon: String, size: Int) {
    Box(
        Modifier.size(size.dp).background(CreatorPalette.primarySoft, RoundedCornerShape((size / 3.4f).dp)),
        contentAlignment = Alignment.Center,
    ) { CreatorIcon(icon, CreatorPalette.primary, size = (size * .5f).dp, strokeWidth = 2f) }
}

/**
 * Inclusive upper bounds: 19 is 小, 19.5 and 27 are 中, and 27.1 is 大.
 */
private fun fontBucketLabel(size: Float): String =
    when { size <= 19f -> "小"; size <= 27f -> "中"; else -> "大" }

/**
 * Four characters a second, rounded to the nearest second. coerceAtLeast(0) turns a negative count
 * into 0.
 */
fun estimateReadingSeconds(characterCount: Int): Int = (characterCount / 4f).roundToInt().coerceAtLeast(0)

/**
 * Whole minutes elapsed, floored by Long division and clamped at 0, so a future timestamp reads as
 * just edited. Buckets: under 1 minute, then minutes, hours, and days below 30 days, then a fixed
 * text. For example, 90 minutes gives 1 hour, and 51 hours gives 2 days.
 */
fun relativeEditTime(updated: Long, now: Long = System.currentTimeMillis()): String {
    val minutes = ((now - updated) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> "刚刚编辑"
        minutes < 60 -> "$minutes 分钟前编辑"
        minutes < 24 * 60 -> "${minutes / 60} 小时前编辑"
        minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)} 天前编辑"
        else -> "很久没有编辑"
    }
}

/**
 * Panel shown while a session runs or is paused, on the dark glass header colour.
 */
@Composable
private fun FloatingControlScreen(state: PromptUiState, onEdit: () -> Unit, onClose: () -> Unit) {
    Surface(Modifier.fillMaxSize().testTag("floating-control-screen"), color = CreatorPalette.glassHeader) {
        FloatingControlContent(state, onEdit, onClose)
    }
}

// This part of the prompt screen holds the floating control panel's content and
// helpers that build the highlighted prompt text and mode labels.
@Composable
private fun FloatingControlContent(
    state: PromptUiState,
    onEdit: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "悬浮跟随中",
                color = CreatorPalette.glassText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "关闭",
                modifier = Modifier
                    .testTag("floating-control-close")
                    .clickable(onClick = onClose)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Color(0xFFFFB4A8),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = creatorCardShape,
            color = Color(0x14FFFFFF),
            border = BorderStroke(1.dp, CreatorPalette.glassDivider),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This when covers both session modes, so adding a mode forces a new label here.
                Text(
                    when (state.sessionMode) {
                        PromptSessionMode.AI_FOLLOW -> "AI 跟随运行中"
                        PromptSessionMode.UNIFORM -> "匀速提词运行中"
                    },
                    color = CreatorPalette.glassAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "识别与文字高亮由系统悬浮框展示，可以切到相机或其他应用。",
                    color = Color(0xB3FFFFFF),
                    fontSize = 14.sp,
                )
                // currentSegment is zero-based, so index 0 of 12 segments shows 1 / 12.
                Text(
                    "当前第 ${state.currentSegment + 1} / ${state.segments.size} 句",
                    color = CreatorPalette.glassTextMuted,
                    fontSize = 13.sp,
                )
            }
        }

        Button(
            onClick = onEdit,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("floating-control-edit"),
            shape = creatorPillShape,
            colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary),
        ) {
            Text("回到编辑", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The when is used as an expression over an enum, so adding an AsrMode entry makes this fail to
 * compile until that entry gets a name.
 */
private fun modeDisplayName(mode: AsrMode): String = when (mode) {
    AsrMode.AI_FOLLOW -> "AI 跟随"
}

/**
 * Splits the segment at readCharacterCount into a read span and an unread span. The count is
 * clamped to 0 to length, so -3 makes all text unread, and 99 on a 10-character segment makes all
 * text read. Empty spans are skipped, so an empty segment gives an empty string.
 */
fun highlightedPromptSegment(
    segment: String,
    readCharacterCount: Int,
    readColor: Color = Color(0xFFFFD84D),
    unreadColor: Color = Color.White,
): AnnotatedString {
    val safeReadCount = readCharacterCount.coerceIn(0, segment.length)
    return buildAnnotatedString {
        if (safeReadCount > 0) {
            withStyle(SpanStyle(color = readColor)) {
                append(segment, 0, safeReadCount)
            }
        }
        if (safeReadCount < segment.length) {
            withStyle(SpanStyle(color = unreadColor)) {
                append(segment, safeReadCount, segment.length)
            }
        }
    }
}


