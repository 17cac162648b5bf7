package com.evneza.teleprompter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Content of the prepare screen: script card, scene and scroll-mode pickers, speed and
// follow-service controls, status messages, prompt settings card and the start button.
@Composable
private fun prepareScreenContent(
    onBack: () -> Unit,
    text: String,
    charCount: Int,
    uiState: PromptUiState,
    scrollSpeed: Float,
    onSpeedChange: (Float) -> Unit,
    followServiceReady: Boolean,
    onFollowServiceClick: () -> Unit,
    cameraScene: MutableState<Boolean>,
    onSessionModeChange: (PromptSessionMode) -> Unit,
    promptStyle: PromptStyleState,
    settingsToggle1: MutableState<Boolean>,
    settingsToggle2: MutableState<Boolean>,
    onStyleChange: (PromptStyleState) -> Unit,
    onStartWithText: (String) -> Unit,
    onStartWithoutText: () -> Unit,
) {
    // Safe-drawing padding comes before IME padding so the keyboard inset is not added twice. The
    // whole column, including the bottom start button, stays clear of system bars and the
    // keyboard.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
    ) {
        ScreenTopBar("开拍设置", onBack, "prepare-back")

        // Weight 1 gives this scrolling section only the height left after the top bar and bottom
        // bar. The start button stays pinned at the bottom instead of scrolling away.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
        ) {
            // 当前文稿卡
            val preview = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(32) ?: "你的文稿"
            // The preview is the first non-blank line, trimmed and cut to 32 characters. For
            // example, "\n  Hello there  \n" shows "Hello there". If the text is empty or blank,
            // the placeholder "你的文稿" is shown.
            CurrentScriptCard(preview, charCount, onBack)

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("提词方式")
            Spacer(modifier = Modifier.height(12.dp))
            SegmentedControl {
                // The selected state is derived from the single cameraScene flag, so exactly one
                // scene button is selected at a time.
                SegmentButton(
                    "悬浮提词",
                    "screen",
                    !cameraScene.value,
                    { cameraScene.value = false },
                    Modifier.weight(1f).testTag("floating-scene"),
                    true,
                )
                SegmentButton(
                    "拍摄提词",
                    "video",
                    cameraScene.value,
                    { cameraScene.value = true },
                    Modifier.weight(1f).testTag("camera-scene"),
                )
            }
            HelperText(
                if (cameraScene.value) {
                    "应用内录像，原声与跟随同步；台词不会录入成片。"
                } else {
                    "悬浮在其他应用上方提词，适合配合相机使用。"
                },
            )

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("滚动方式")
            Spacer(modifier = Modifier.height(12.dp))
            SegmentedControl {
                // Both mode buttons are disabled while the phase is LOADING, so the session mode
                // cannot change during a load.
                SegmentButton(
                    "AI 跟随",
                    "wave",
                    uiState.sessionMode == PromptSessionMode.AI_FOLLOW,
                    { onSessionModeChange(PromptSessionMode.AI_FOLLOW) },
                    Modifier.weight(1f).testTag("ai-follow-mode"),
                    true,
                    uiState.phase != Phase.LOADING,
                )
                SegmentButton(
                    "匀速滚动",
                    "clock",
                    uiState.sessionMode == PromptSessionMode.UNIFORM,
                    { onSessionModeChange(PromptSessionMode.UNIFORM) },
                    Modifier.weight(1f).testTag("uniform-prompt-mode"),
                    enabled = uiState.phase != Phase.LOADING,
                )
            }
            HelperText(
                if (uiState.sessionMode == PromptSessionMode.AI_FOLLOW) {
                    "你说到哪，台词跟到哪 · 本地运行。"
                } else {
                    "按设定速度自动滚动，可随时暂停调速。"
                },
            )
            // The speed controls are shown only in uniform mode.
            if (uiState.sessionMode == PromptSessionMode.UNIFORM) {
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("滚动速度", color = CreatorPalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    // The label rounds the speed. A slider value of 4.6 shows "5 字/秒".
                    Text("${scrollSpeed.roundToInt()} 字/秒", color = CreatorPalette.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // The slider keeps the speed between 1 and 12 characters per second.
                CreatorSlider(
                    scrollSpeed,
                    onSpeedChange,
                    1f..12f,
                    Modifier.testTag("prepare-speed-slider"),
                )
            }

            // The follow-service banner is shown only in AI follow mode.
            if (uiState.sessionMode == PromptSessionMode.AI_FOLLOW) {
                Spacer(modifier = Modifier.height(14.dp))
                FollowServiceBanner(followServiceReady, onFollowServiceClick)
            }

            if (uiState.phase == Phase.LOADING) {
                Spacer(modifier = Modifier.height(14.dp))
                Text("正在准备${modeDisplayName(uiState.selectedMode)}", color = CreatorPalette.primaryDeep, fontSize = 15.sp)
            }
            if (uiState.phase == Phase.ERROR) {
                Spacer(modifier = Modifier.height(14.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = creatorControlShape,
                    color = Color(0xFFFFE9E7),
                ) {
                    Text(
                        text = uiState.errorMessage?.let { "启动失败：$it" } ?: "模型或文稿载入失败",
                        modifier = Modifier.padding(14.dp),
                        color = Color(0xFFB3261E),
                        fontSize = 15.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle("提词设置")
            Spacer(modifier = Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().creatorCardShadow(),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
            ) {
                `PrepareScreen$lambda$10$0$0$5`(promptStyle, settingsToggle1, settingsToggle2, onStyleChange)
            }
            Spacer(modifier = Modifier.height(18.dp))
        }

        // 底部栏
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        ) {
            // The button is enabled only when the phase is READY and the text is not blank. The
            // start callbacks therefore never run while loading, after an error, or with an empty
            // script.
            Button(
                onClick = { `PrepareScreen$lambda$10$0$1$0$0`(onStartWithText, text, onStartWithoutText, cameraScene) },
                modifier = Modifier.fillMaxWidth().height(54.dp).testTag("prepare-start"),
                enabled = uiState.phase == Phase.READY && text.isNotBlank(),
                shape = creatorPillShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CreatorPalette.primary,
                    contentColor = Color.White,
                ),
            ) {
                // The icon and label follow the scene picker, so they always match the selected
                // scene.
                CreatorIcon(if (cameraScene.value) "video" else "screen", Color.White, size = 21.dp)
                Spacer(modifier = Modifier.width(9.dp))
                Text(if (cameraScene.value) "开始拍摄提词" else "开始悬浮提词", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
