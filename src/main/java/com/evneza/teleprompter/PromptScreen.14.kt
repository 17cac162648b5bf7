package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt

// Settings column of the prepare screen: font size and background mask rows with their
// expandable presets, and the unread text colour choices.
@Composable
private fun PrepareScreenContent(
    promptStyle: PromptStyleState,
    fontPanelExpanded: MutableState<Boolean>,
    framePanelExpanded: MutableState<Boolean>,
    onPromptStyleChange: (PromptStyleState) -> Unit,
) {
    // The size is rounded only for display, so 23.6sp reads as 24 while the stored value stays
    // fractional.
    val fontLabel = "${fontBucketLabel(promptStyle.fontSizeSp)} ${promptStyle.fontSizeSp.roundToInt()}"
    Column(Modifier.fillMaxWidth()) {
        SettingRow(
            "text-size",
            "文字大小",
            fontLabel,
            fontPanelExpanded.value,
            "prepare-font-size",
        ) {
            // Each panel toggles on its own, so the font and mask panels can be open at the same
            // time.
            fontPanelExpanded.value = !fontPanelExpanded.value
        }
        if (fontPanelExpanded.value) {
            Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp)) {
                // Every preset (12, 24, 32) lies inside the slider's 8..54 range, so picking one
                // leaves the thumb within its track.
                CreatorSlider(
                    value = promptStyle.fontSizeSp,
                    onValueChange = { onPromptStyleChange(promptStyle.setFontSize(it)) },
                    valueRange = 8f..54f,
                    modifier = Modifier.testTag("prepare-font-size-slider"),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A preset counts as selected when the size is within 0.5sp of it, so 24.4
                    // highlights 中 while 24.6 does not, even though its label rounds to 25.
                    listOf("小" to 12f, "中" to 24f, "大" to 32f).forEach { (label, value) ->
                        PresetChip(
                            label = "$label ${value.roundToInt()}",
                            selected = abs(promptStyle.fontSizeSp - value) < 0.5f,
                            onClick = { onPromptStyleChange(promptStyle.setFontSizePreset(value)) },
                            modifier = Modifier.weight(1f).testTag("prepare-font-preset-$label"),
                        )
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(start = 18.dp), color = CreatorPalette.divider)

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CreatorIcon("palette", color = CreatorPalette.ink, size = 23.dp)
            Text(
                "未读文字颜色",
                Modifier.weight(1f).padding(start = 14.dp),
                color = CreatorPalette.ink,
                fontSize = 16.sp,
                maxLines = 1,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is plain equality against the current colour, so at most one swatch is
                // marked.
                PromptTextColor.entries.forEach { option ->
                    val selected = promptStyle.textColor == option
                    // The selected swatch gets a 2dp primary border and a check mark; the rest get
                    // a 1dp faint border.
                    Surface(
                        modifier = Modifier
                            .size(26.dp)
                            .testTag("prepare-color-${option.name}")
                            .clickable { onPromptStyleChange(promptStyle.setTextColor(option)) },
                        shape = RoundedCornerShape(8.dp),
                        color = option.color,
                        border = BorderStroke(
                            if (selected) 2.dp else 1.dp,
                            if (selected) CreatorPalette.primary else Color(0x1A101B2D),
                        ),
                    ) {
                        if (selected) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CreatorIcon("check", color = CreatorPalette.ink, size = 17.dp, strokeWidth = 2.2f)
                            }
                        }
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(start = 18.dp), color = CreatorPalette.divider)

        // The mask alpha is shown as a whole percentage, for example 0.6 reads as "60%" and 0.555
        // as "56%".
        SettingRow(
            "contrast",
            "背景遮罩",
            "${(promptStyle.frameAlpha * 100f).roundToInt()}%",
            framePanelExpanded.value,
            "prepare-background-alpha",
        ) {
            framePanelExpanded.value = !framePanelExpanded.value
        }
        if (framePanelExpanded.value) {
            Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp)) {
                // The slider is bounded by PROMPT_FRAME_ALPHA_RANGE, while the presets span 0 to
                // 1.
                CreatorSlider(
                    value = promptStyle.frameAlpha,
                    onValueChange = { onPromptStyleChange(promptStyle.setFrameAlpha(it)) },
                    valueRange = PROMPT_FRAME_ALPHA_RANGE,
                    modifier = Modifier.testTag("prepare-background-alpha-slider"),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Alpha presets use a 0.01 tolerance, so 0.605 still highlights 均衡 but 0.62
                    // highlights none.
                    listOf("全透明" to 0f, "均衡" to 0.6f, "全遮罩" to 1f).forEach { (label, value) ->
                        PresetChip(
                            label = label,
                            selected = abs(promptStyle.frameAlpha - value) < 0.01f,
                            onClick = { onPromptStyleChange(promptStyle.setFrameAlphaPreset(value)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
