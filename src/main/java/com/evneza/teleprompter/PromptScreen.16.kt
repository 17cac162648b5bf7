package com.evneza.teleprompter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        // The whole 44dp square takes taps, not only the 24dp icon, so the back target stays
        // larger than the glyph.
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
        // The title is centered on the full bar width, whatever the sizes of the back button and
        // the action slot.
        Text(
            modifier = Modifier.align(Alignment.Center),
            text = title,
            color = CreatorPalette.ink,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // With the default empty action, this slot has no content and takes no width.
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
 * Segments get RowScope, so they can use weight to split the width. Inner height is 58dp minus 4dp
 * padding on each side, or 50dp, with 4dp gaps between segments.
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
