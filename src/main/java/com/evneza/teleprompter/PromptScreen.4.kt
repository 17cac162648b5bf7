package com.evneza.teleprompter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the script library from hoisted state. The caller supplies filteredScripts, which is
 * never recomputed here; scripts only drives the total count and the first-run empty check.
 */
@Composable
fun HomeContent(
    scripts: List<SavedScript>,
    onNewScript: () -> Unit,
    filteredScripts: List<SavedScript>,
    onOpenScript: (SavedScript) -> Unit,
    onDeleteScript: (SavedScript) -> Unit,
    onToggleFavorite: (SavedScript) -> Unit,
    tabState: MutableState<HomeTab>,
    searchVisibleState: MutableState<Boolean>,
    queryState: MutableState<String>,
    sortState: MutableState<HomeSort>,
    onOpenSettings: () -> Unit,
    favoriteOnlyState: MutableState<Boolean>
) {
    // Keeps the header and list clear of system bars and display cutouts.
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
                // The weight lets the title column take the leftover width, so the settings and
                // new-script buttons keep their size at the end of the row.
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
                    NewScriptLabel()
                }
            }
            // Hiding the search box also clears the query, so a hidden field never holds leftover
            // text and reopening it starts empty.
            HomeTabBar(
                selected = tabState.value,
                onSelect = { tabState.value = it },
                total = scripts.size,
                searchVisible = searchVisibleState.value,
                onToggleSearch = {
                    searchVisibleState.value = !searchVisibleState.value
                    if (!searchVisibleState.value) queryState.value = ""
                },
                favoriteOnly = favoriteOnlyState.value,
                onFavoriteOnlyChange = { favoriteOnlyState.value = it },
                sort = sortState.value,
                onSortChange = { sortState.value = it }
            )
            if (searchVisibleState.value) {
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("home-search"),
                    placeholder = { SearchPlaceholder() },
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
        // Order matters: an empty library is checked before an empty filter result, so a new user
        // sees the create prompt instead of a "no matches" message.
        if (scripts.isEmpty()) {
            EmptyLibrary(
                title = "从第一份文稿开始",
                subtitle = "粘贴文案，选择提词方式，然后开拍。",
                action = "新建文稿",
                onAction = onNewScript
            )
        } else if (filteredScripts.isEmpty()) {
            // Used as an expression without else, so adding a HomeTab value fails compilation
            // until it gets a title here and a subtitle below.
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
            // A null action shows no button, so the onAction lambda is never used in this branch.
            EmptyLibrary(title = title, subtitle = subtitle, action = null, onAction = {})
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Keying by id keeps each card's state attached to its script when the list is
                // re-sorted or filtered. Ids must be unique, because LazyColumn throws on
                // duplicate keys.
                items(filteredScripts, key = { it.id }) { script ->
                    ScriptCard(
                        script = script,
                        onClick = { onOpenScript(script) },
                        onDelete = { onDeleteScript(script) },
                        onToggleFavorite = { onToggleFavorite(script) }
                    )
                }
            }
        }
    }
}
