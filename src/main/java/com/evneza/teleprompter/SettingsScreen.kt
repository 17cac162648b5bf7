package com.evneza.teleprompter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits sibling texts and spacers with no Column of its own, so the caller's layout decides how
 * they stack.
 */
private val privacySummaryContent: @Composable () -> Unit = {
    Text(PrivacyContent.summary, color = CreatorPalette.ink, fontSize = 15.sp, lineHeight = 23.sp)
    Spacer(Modifier.height(18.dp))
    PrivacyContent.sections.forEach { (title, body) ->
        Text(title, color = CreatorPalette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = CreatorPalette.inkMuted, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(16.dp))
    }
    Text("更新日期：2026-09-16", color = CreatorPalette.inkMuted, fontSize = 13.sp)
    Spacer(Modifier.height(24.dp))
}

private val currentVersionBadge: @Composable () -> Unit = {
    Text(
        text = "当前版本",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = CreatorPalette.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val copyRecordLabel: @Composable RowScope.() -> Unit = {
    Text("复制记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

private val clearRecordLabel: @Composable RowScope.() -> Unit = {
    Text("清除记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
