package com.evneza.teleprompter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CurrentScriptCard(
    title: String,
    characterCount: Int,
    onClick: () -> Unit
) {
    // The whole card is the click target, and the test tag lets UI tests find it.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .creatorCardShadow()
            .testTag("prepare-current-script")
            .clickable(onClick = onClick),
        shape = CreatorCardShape,
        color = CreatorPalette.paper
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconBadge("doc", 54)
            // The weight lets this column take all width left between the badge and the chevron,
            // so a long title shrinks here instead of pushing the chevron off the card.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 14.dp)
            ) {
                Text("当前文稿", color = CreatorPalette.inkMuted, fontSize = 14.sp)
                // A single line with an ellipsis keeps the card's height the same whatever the
                // title's length.
                Text(
                    title,
                    modifier = Modifier.padding(top = 3.dp),
                    color = CreatorPalette.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The seconds shown come only from the character count.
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
