package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ScriptCard(
    script: SavedScript,
    modifier: Modifier = Modifier,
    onEdit: () -> Unit,
    onStart: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    // Open state lives only in this card's composition and is not saved with the script.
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
                // weight(1f) keeps the menu trigger in the row however long the title is.
                Text(
                    script.title,
                    Modifier.weight(1f).padding(top = 6.dp),
                    color = CreatorPalette.ink,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The outer Box anchors the DropdownMenu to the 32dp trigger, so the menu opens
                // next to it and not at the card's corner.
                Box {
                    // Test tags carry script.id so each card's controls stay distinct in a list.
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
                        // The label reads script.favorite at composition, so it names the opposite
                        // action; the menu closes after the toggle is requested.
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
            // Newlines become spaces so the preview fills its two lines instead of stopping at the
            // script's first line breaks; trim drops the edge whitespace left over.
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
                // weight(1f) makes this text the part that shrinks and ellipsizes, so the two
                // buttons keep their full width on narrow cards.
                Text(
                    "${script.characterCount} 字 · ${relativeEditTime(script.updated)}",
                    Modifier.weight(1f),
                    color = CreatorPalette.inkMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.width(5.dp))
                TextActionButton("编辑", onEdit, "script-edit-${script.id}")
                Spacer(Modifier.width(7.dp))
                PrimaryActionButton("开始提词", onStart, "script-start-${script.id}", "chevron-right")
            }
        }
    }
}
