package com.evneza.teleprompter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val agreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("同意并开始使用", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Decline and exit use muted ink at 15sp, so they stay secondary to the 17sp semibold agree label.
 */
private val disagreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("不同意", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

private val exitButtonLabel: @Composable RowScope.() -> Unit = {
    Text("退出应用", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}
