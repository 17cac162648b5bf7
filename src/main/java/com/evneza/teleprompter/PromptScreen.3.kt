package com.evneza.teleprompter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Writes the editor body, then on success updates every dependent state and switches to `route`.
 * On failure nothing but the error changes, so the body, script id and route stay as they were and
 * the user can retry.
 */
private fun saveDraft(
    library: ScriptLibrary,
    scriptIdState: MutableState<String?>,
    bodyState: MutableState<String>,
    onExpandedTextChange: (String) -> Unit,
    onLoadScript: (String) -> Unit,
    savedScriptsState: MutableState<List<SavedScript>>,
    errorState: MutableState<String?>,
    routeState: MutableState<CreatorRoute>,
    route: CreatorRoute
) {
    // Only `library.save` is guarded. An exception from `library.list()` or the callbacks inside
    // `onSuccess` is not caught here.
    runCatching { library.save(scriptIdState.value, bodyState.value) }
        .onSuccess { saved ->
            scriptIdState.value = saved.id
            savedScriptsState.value = library.list()
            errorState.value = null
            onExpandedTextChange(bodyState.value)
            onLoadScript(bodyState.value)
            // The route changes last and only after a successful save, so a failed save leaves the
            // user on the current screen.
            routeState.value = route
        }
        .onFailure { errorState.value = "保存失败，请重试。你的文字仍保留在编辑器中。" }
}

private fun routeOf(states: MutableState<CreatorRoute>): CreatorRoute = states.value

private fun bodyOf(state: MutableState<String>): String = state.value

private fun scriptIdOf(state: MutableState<String?>): String? = state.value

private fun errorOf(state: MutableState<String?>): String? = state.value

/**
 * Only the EDITOR route starts from `sample`; every other route starts from `blank`.
 */
private fun newDraftState(route: CreatorRoute, sample: String, blank: String): MutableState<String> =
    mutableStateOf(if (route == CreatorRoute.EDITOR) sample else blank)

private fun savedScriptsOf(state: MutableState<List<SavedScript>>): List<SavedScript> = state.value

private fun flagOf(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Back from PREPARE returns to EDITOR, and back from any other route goes HOME. The route is set
 * before `onBack` runs, so the callback already sees the new route.
 */
private fun onPrepareBack(onBack: () -> Unit, routeState: MutableState<CreatorRoute>) {
    val targetRoute =
        if (routeOf(routeState) == CreatorRoute.PREPARE) CreatorRoute.EDITOR else CreatorRoute.HOME
    setRoute(routeState, targetRoute)
    onBack()
}

/**
 * Id and body are set first, so a later save targets the picked script. PREPARE is entered only
 * after the text is loaded.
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

private fun onHomeBack(onBack: () -> Unit, routeState: MutableState<CreatorRoute>) {
    setRoute(routeState, CreatorRoute.HOME)
    onBack()
}

@OptIn(ExperimentalMaterial3Api::class)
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
    // sort sheet's flag uses plain `remember`, so an open sheet is not restored.
    var tab by rememberSaveable { mutableStateOf(HomeTab.ALL) }
    var sort by rememberSaveable { mutableStateOf(HomeSort.RECENT) }
    var query by rememberSaveable { mutableStateOf("") }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    // `now` is not a key of the `remember` below, so the RECENT cutoff stays fixed until
    // `scripts`, `tab`, `sort` or `query` changes.
    val now = System.currentTimeMillis()
    val visibleScripts = remember(scripts, tab, sort, query) {
        scripts
            .filter {
                when (tab) {
                    HomeTab.ALL -> true
                    // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days, inclusive. An
                    // `updated` later than `now` gives a negative difference and also passes.
                    HomeTab.RECENT -> now - it.updated <= 7 * 24 * 60 * 60 * 1000L
                    HomeTab.FAVORITE -> it.favorite
                }
            }
            .filter { query.isBlank() || it.title.contains(query, true) || it.text.contains(query, true) }
            .let { items ->
                when (sort) {
                    // The Kotlin sorts are stable, so scripts with equal values keep their order
                    // from `scripts`.
                    HomeSort.RECENT -> items.sortedByDescending { it.updated }
                    HomeSort.OLDEST -> items.sortedBy { it.updated }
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
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = { Text("SayScript", fontWeight = FontWeight.SemiBold) },
                        actions = {
                            IconButton(onClick = { showSearch = !(showSearch) }) {
                                Icon(Icons.Rounded.Search, contentDescription = "搜索提词稿")
                            }
                            IconButton(onClick = { showSort = true }) {
                                Icon(Icons.Rounded.FilterList, contentDescription = "筛选和排序")
                            }
                            IconButton(onClick = onOpenSettings) {
                                Icon(Icons.Rounded.Settings, contentDescription = "打开设置")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = CreatorPalette.canvas,
                            titleContentColor = CreatorPalette.ink
                        )
                    )
                    HomeTabs(selected = tab, onSelectedChange = { tab = it })
                    // Hiding the search field does not clear `query`, so the filter stays applied
                    // while the field is hidden.
                    if (showSearch) {
                        SearchField(query = query, onQueryChange = { query = it }, modifier = Modifier.padding(16.dp))
                    }
                }
            },
            floatingActionButton = {
                ExtendedFloatingActionButton(
                    onClick = onCreateScript,
                    icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                    text = { Text("新建提词稿", fontWeight = FontWeight.SemiBold) },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = CreatorPalette.ink,
                    contentColor = Color.White
                )
            },
            containerColor = CreatorPalette.canvas
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The headline and subtitle use the unfiltered `scripts`, so a filter that
                        // hides every item still shows the non-empty wording.
                        Text(
                            text = if (scripts.isEmpty()) "还没有提词稿" else "今天要录哪一段？",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = CreatorPalette.ink
                        )
                        Text(
                            text = if (scripts.isEmpty()) {
                                "写下要说的内容，随时打开专注朗读。"
                            } else {
                                "选择一份提词稿，设定速度后直接开录。"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = CreatorPalette.softInk
                        )
                    }
                }
                if (visibleScripts.isEmpty()) {
                    item {
                        // `filtered` reflects the tab and the query only; the sort order never
                        // empties the list.
                        EmptyScriptState(
                            filtered = tab != HomeTab.ALL || query.isNotBlank(),
                            onCreateScript = onCreateScript
                        )
                    }
                } else {
                    // Ids are used as lazy-list keys, so two scripts with the same id make the
                    // list throw.
                    items(visibleScripts, key = { it.id }) { script ->
                        SavedScriptCard(script, { onOpenScript(script) }, { onEditScript(script) }) {
                            onToggleFavorite(script)
                        }
                    }
                }
            }
            if (showSort) {
                ModalBottomSheet(onDismissRequest = { showSort = false }) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("排序方式", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        SortRow("最近创建", sort == HomeSort.RECENT) { sort = HomeSort.RECENT }
                        SortRow("最早创建", sort == HomeSort.OLDEST) { sort = HomeSort.OLDEST }
                        SortRow("字数最多", sort == HomeSort.LONGEST) { sort = HomeSort.LONGEST }
                        Spacer(Modifier.height(20.dp))
                    }
                }
            }
        }
    }
}
