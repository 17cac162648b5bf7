package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evneza.teleprompter.speech.AsrMode

// This part of the prompt screen holds the floating control panel's content and
// helpers that build the highlighted prompt text and mode labels.
@Composable
private fun FloatingControlContent(
    state: PromptUiState,
    onEdit: () -> Unit,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "悬浮跟随中",
                color = CreatorPalette.glassText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "关闭",
                modifier = Modifier
                    .testTag("floating-control-close")
                    .clickable(onClick = onClose)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Color(0xFFFFB4A8),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = CreatorCardShape,
            color = Color(0x14FFFFFF),
            border = BorderStroke(1.dp, Color(0x1FFFFFFF)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    when (state.sessionMode) {
                        PromptSessionMode.AI_FOLLOW -> "AI 跟随运行中"
                        PromptSessionMode.UNIFORM -> "匀速提词运行中"
                    },
                    color = CreatorPalette.glassAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "识别与文字高亮由系统悬浮框展示，可以切到相机或其他应用。",
                    color = Color(0xB3FFFFFF),
                    fontSize = 14.sp,
                )
                Text(
                    "当前第 ${state.currentSegment + 1} / ${state.segments.size} 句",
                    color = CreatorPalette.glassTextMuted,
                    fontSize = 13.sp,
                )
            }
        }

        Button(
            onClick = onEdit,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .testTag("floating-control-edit"),
            shape = CreatorPillShape,
            colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary),
        ) {
            Text("回到编辑", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun modeDisplayName(mode: AsrMode): String = when (mode) {
    AsrMode.AI_FOLLOW -> "AI 跟随"
}

fun highlightedPromptSegment(
    segment: String,
    readCharacterCount: Int,
    readColor: Color = Color(0xFFFFD84D),
    unreadColor: Color = Color.White,
): AnnotatedString {
    val safeReadCount = readCharacterCount.coerceIn(0, segment.length)
    return buildAnnotatedString {
        if (safeReadCount > 0) {
            withStyle(SpanStyle(color = readColor)) {
                append(segment, 0, safeReadCount)
            }
        }
        if (safeReadCount < segment.length) {
            withStyle(SpanStyle(color = unreadColor)) {
                append(segment, safeReadCount, segment.length)
            }
        }
    }
}
