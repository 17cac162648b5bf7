package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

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
        CreatorIcon(icon, CreatorPalette.Ink, size = 23.dp)
        // Weight pushes the value and chevron to the row's end.
        Text(label, Modifier.weight(1f).padding(start = 14.dp), color = CreatorPalette.Ink, fontSize = 16.sp)
        Text(value, color = CreatorPalette.InkMuted, fontSize = 16.sp)
        Spacer(Modifier.width(4.dp))
        CreatorIcon(if (expanded) "chevron-down" else "chevron-right", CreatorPalette.InkMuted, size = 18.dp)
    }
}

@Composable
private fun PresetChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(11.dp),
        color = if (selected) CreatorPalette.PrimarySoft else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) CreatorPalette.Primary else CreatorPalette.Divider),
    ) {
        Text(label, Modifier.fillMaxWidth().padding(vertical = 9.dp), color = if (selected) CreatorPalette.Primary else CreatorPalette.InkMuted, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun IconBadge(icon: String, size: Int) {
    Box(
        Modifier.size(size.dp).background(CreatorPalette.PrimarySoft, RoundedCornerShape((size / 3.4f).dp)),
        contentAlignment = Alignment.Center,
    ) { CreatorIcon(icon, CreatorPalette.Primary, size = (size * .5f).dp, strokeWidth = 2f) }
}

/**
 * Bounds are inclusive: 19 is the small bucket and 27 the medium one.
 */
private fun fontBucketLabel(size: Float): String =
    when { size <= 19f -> "小"; size <= 27f -> "中"; else -> "大" }

/**
 * Assumes four characters per second; 10 characters give 2.5, which rounds to 3. Negative counts
 * yield 0.
 */
fun estimateReadingSeconds(characterCount: Int): Int = (characterCount / 4f).roundToInt().coerceAtLeast(0)

fun relativeEditTime(updated: Long, now: Long = System.currentTimeMillis()): String {
    // Clamped so a timestamp later than now (clock skew) reads as just edited instead of a
    // negative count.
    val minutes = ((now - updated) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> "刚刚编辑"
        minutes < 60 -> "$minutes 分钟前编辑"
        // Integer division truncates, so 90 minutes shows as 1 hour.
        minutes < 24 * 60 -> "${minutes / 60} 小时前编辑"
        // Anything from 30 days on falls through to the fixed "long ago" text.
        minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)} 天前编辑"
        else -> "很久没有编辑"
    }
}

@Composable
private fun FloatingControlScreen(state: PromptUiState, onEdit: () -> Unit, onClose: () -> Unit) {
    Surface(Modifier.fillMaxSize().testTag("floating-control-screen"), color = CreatorPalette.GlassHeader) {
        FloatingControlScreenContent(onEdit, onClose, state)
    }
}
