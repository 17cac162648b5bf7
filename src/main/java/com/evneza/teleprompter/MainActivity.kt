package com.evneza.teleprompter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private val laterUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("暂不更新", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

/**
 * Same name as the label in PromptScreen.kt, but private top-level scope keeps each file's copy
 * apart within the package.
 */
private val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

private val dontRemindLabel: @Composable RowScope.() -> Unit = { Text("不再提示") }

private val lastUsageIssueTitle: @Composable () -> Unit = { Text("上次使用时遇到问题") }

private val lastUsageIssueMessage: @Composable () -> Unit = {
    Text("应用记录了一次异常。你可以在“设置 → 异常记录”里查看并复制给我们，帮助我们尽快修好。")
}
