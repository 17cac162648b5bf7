package com.evneza.teleprompter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val cameraSettingsTitle: @Composable () -> Unit = {
    Text("拍摄设置")
}

/**
 * The RowScope receiver lets these labels go straight into Row-based content slots.
 */
private val doneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
