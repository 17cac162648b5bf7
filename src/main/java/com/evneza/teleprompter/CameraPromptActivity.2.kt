package com.evneza.teleprompter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Defined once at file level, so every use shares this lambda.
 */
private val backIcon: @Composable () -> Unit = {
    PromptGlyph("back", Color.White)
}

private val allowCameraAndMicLabel: @Composable RowScope.() -> Unit = {
    Text("允许相机与麦克风")
}
