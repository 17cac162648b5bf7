package com.evneza.teleprompter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun RoundIconButton(icon: String, testTag: String, tint: Color, onClick: () -> Unit) {
    // The size is set before clickable, so the whole 40dp box takes taps, not just the 23dp glyph.
    Box(Modifier.size(40.dp).testTag(testTag).clickable(onClick = onClick), contentAlignment = Alignment.Center) { CreatorIcon(icon, tint, Modifier, 23.dp, 2f) }
}
@Composable fun ScriptCard(script: SavedScript, onStart: () -> Unit, onEdit: () -> Unit, onToggleFavorite: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The test tag includes the script id, so each card in a list has its own tag.
    Surface(Modifier.fillMaxWidth().creatorCardShadow().testTag("saved-script-${script.id}"), shape = creatorCardShape, color = CreatorPalette.paper) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The seconds estimate is converted to whole milliseconds for prompterElapsedText, so
            // 12.5 seconds becomes 12500. Tapping the title column toggles the menu, while the
            // chevron below only opens it.
            Column(Modifier.weight(1f).clickable { expanded = !expanded }) { Text(script.title, color = CreatorPalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); Text(prompterElapsedText((script.estimatedSeconds * 1_000f).roundToInt()), color = CreatorPalette.quiet, fontSize = 12.sp) }
            Text(formatDate(script.updatedAt), color = CreatorPalette.quiet, fontSize = 11.sp); IconButton(onToggleFavorite) { CreatorIcon(if (script.isFavorite) "★" else "☆") }
            RoundIconButton("⌄", "script-card-more-${script.id}", CreatorPalette.quiet) { expanded = true }
            // Each item closes the menu after running its callback. A tap outside or back press
            // closes it through the dismiss lambda.
            DropdownMenu(expanded, { expanded = false }) { DropdownMenuItem({ Text("Rename") }, { onEdit(); expanded = false }); DropdownMenuItem({ Text("Delete", color = CreatorPalette.record) }, { onToggleFavorite(); expanded = false }) }
            IconButton(onStart, Modifier.size(64.dp).testTag("script-card-start-${script.id}")) { CreatorIcon("▶", size = 30.dp) }
        }
    }
}
