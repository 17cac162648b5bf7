/*
 * Shows the script at the given index as a ScriptCard and binds each callback to that script, so
 * each of the card's actions passes that script on; an out-of-range index throws.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.HomeScriptItem(
    items: List<SavedScript>,
    index: Int,
    onOpenScript: (SavedScript) -> Unit,
    onEditScript: (SavedScript) -> Unit,
    onToggleFavorite: (SavedScript) -> Unit,
) {
    val item = items[index]
    ScriptCard(
        item,
        { onOpenScript(item) },
        { onEditScript(item) },
        { onToggleFavorite(item) },
    )
}
