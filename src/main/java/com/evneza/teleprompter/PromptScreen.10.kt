package com.evneza.teleprompter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Editor screen: top bar with a save action, the scrollable text card with a
// character count, and the save button pinned at the bottom.
@Composable
private fun EditorScreen(
    script: String,
    onScriptChange: (String) -> Unit,
    editorState: MutableState<String>,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onSaveAndStart: () -> Unit,
) {
    // Inset padding keeps the top bar and the bottom button clear of the system bars and the
    // on-screen keyboard, so the button stays reachable while typing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
    ) {
        ScreenTopBar(
            title = "编辑台词",
            onBack = onBack,
            backTestTag = "editor-back",
        ) {
            // A clickable Text has no disabled look of its own, so the colour repeats the same
            // isNotBlank check that enables the click.
            Text(
                modifier = Modifier
                    .testTag("editor-save")
                    .clickable(enabled = script.isNotBlank(), onClick = onSave)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                text = "保存",
                color = if (script.isNotBlank()) CreatorPalette.primary else CreatorPalette.inkMuted,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // weight(1f) gives this scrolling column only the height left after the top bar and the
        // button box. Without it, long text would push the button off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Text(
                text = "写下你想说的，或直接粘贴文案。",
                color = CreatorPalette.inkMuted,
                fontSize = 16.sp,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .creatorCardShadow(),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
            ) {
                EditorScreenCardContent(
                    script,
                    onScriptChange,
                    editorState,
                )
            }
            // Only non-whitespace characters are counted.
            val charCount = script.count { !it.isWhitespace() }
            // For "你好 世界\n" this shows 4 字. Whitespace-only text shows 0, which is the same case
            // in which both save actions are disabled.
            Text(
                text = "$charCount 字 · 建议按表达节奏分段",
                modifier = Modifier.padding(top = 12.dp),
                color = CreatorPalette.inkMuted,
                fontSize = 15.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // This uses the same blank check as the top-bar save, so a blank script can neither be
            // saved nor started.
            Button(
                onClick = onSaveAndStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = script.isNotBlank(),
                shape = creatorPillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CreatorPalette.primary,
                    contentColor = Color.White,
                ),
            ) {
                Text(
                    text = "保存并开始提词",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
