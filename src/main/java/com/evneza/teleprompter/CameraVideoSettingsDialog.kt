/*
 * Shows a modal dialog for choosing the camera's video aspect, quality, frame rate and mirroring.
 * Edits go into a local draft, and the caller only receives that draft through onApply when the
 * apply button is pressed. Aspect and quality picks pass the edited copy through
 * capabilities.resolve before it is stored, while frame-rate and mirror picks are copied in
 * directly. Chips are enabled by testing capabilities.modes against the draft. Dismissing or
 * cancelling drops the draft.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun CameraVideoSettingsDialog(
    current: CameraVideoSettings,
    capabilities: CameraVideoCapabilities,
    onDismiss: () -> Unit,
    onApply: (CameraVideoSettings) -> Unit,
) {
    // Keyed on current, so a new value from the caller replaces the draft and discards unapplied
    // edits; without the key the dialog would keep showing stale settings.
    var selected by remember(current) { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("摄像头设置") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(if (capabilities.front) "前置相机" else "后置相机", style = MaterialTheme.typography.labelLarge)
                Text("画面比例")
                // chunked(3) splits the entries into rows of at most three chips; five entries,
                // for example, give rows of three and two.
                VideoAspect.entries.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // An aspect chip is enabled when any mode has that aspect, whatever its
                        // quality or frame rate.
                        row.forEach { aspect ->
                            FilterChip(
                                selected = selected.aspect == aspect,
                                onClick = { selected = capabilities.resolve(selected.copy(aspect = aspect)) },
                                label = { Text(aspect.label) },
                                enabled = capabilities.modes.any { it.aspect == aspect },
                            )
                        }
                    }
                }

                Text("分辨率")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Quality chips are not chunked, so all entries share one row.
                    VideoQuality.entries.forEach { quality ->
                        FilterChip(
                            selected = selected.quality == quality,
                            onClick = { selected = capabilities.resolve(selected.copy(quality = quality)) },
                            label = { Text(quality.label) },
                            enabled = capabilities.modes.any {
                                // Only modes with the currently selected aspect count here, so the
                                // enabled qualities change whenever the aspect changes.
                                it.aspect == selected.aspect && it.quality == quality
                            },
                        )
                    }
                }

                Text("帧率")
                // Five fixed rates, laid out as a row of 24, 25 and 30 and a row of 50 and 60.
                listOf(24, 25, 30, 50, 60).chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        row.forEach { fps ->
                            val candidate = selected.copy(fps = fps)
                            // The chip is enabled when some mode matches the draft with only its
                            // fps replaced. A click stores that copy without going through
                            // resolve.
                            FilterChip(
                                selected = selected.fps == fps,
                                onClick = { selected = selected.copy(fps = fps) },
                                label = { Text("$fps fps") },
                                enabled = capabilities.modes.any { it.matches(candidate) },
                            )
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the label column take the leftover width, which keeps the
                    // switch at the row's end.
                    Column(Modifier.weight(1f)) {
                        Text("镜像拍摄")
                        Text("预览与保存的视频同步左右翻转", style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(
                        checked = selected.mirror,
                        onCheckedChange = { selected = selected.copy(mirror = it) },
                        modifier = Modifier.testTag("camera-mirror"),
                    )
                }

                // Derived from the draft, so this summary line updates after every pick, before
                // anything is applied.
                val dimensions = selected.dimensions
                Text(
                    "${dimensions.width} × ${dimensions.height} · ${selected.fps} fps",
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    "灰色选项为当前镜头未开放的组合。弱光下实际帧率可能降低。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onApply(selected) },
                modifier = Modifier.testTag("camera-format-apply"),
            ) { Text("应用") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

private val cameraSettingsTitle: @Composable () -> Unit = {
    Text("拍摄设置")
}

/**
 * The RowScope receiver gives this lambda the same type as a TextButton content slot.
 */
private val doneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
