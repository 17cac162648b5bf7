/*
 * Shows AI-follow diagnostics from PromptUiState in a translucent rounded card, one "label：value"
 * text line per metric. Values are formatted here: a missing recognition or latency shows a dash,
 * the score shows two decimals and latencies show one decimal with "ms". The mode line is fixed
 * text rather than a value read from state.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun DiagnosticsPanel(state: PromptUiState, modifier: Modifier = Modifier) {
    // Low-alpha white fill and border let the backdrop behind the panel show through.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.04f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            DiagnosticLine("模式", "AI 跟随")
            DiagnosticLine("识别", state.latestRecognition.ifBlank { "—" })
            // String.format uses the default locale, so 0.8765 shows as "0.88", or "0,88" in
            // comma-decimal locales.
            DiagnosticLine("匹配分数", "%.2f".format(state.latestScore))
            DiagnosticLine("端到端 P50", state.diagnostics.endToEndP50Ms.asMilliseconds())
            DiagnosticLine("端到端 P95", state.diagnostics.endToEndP95Ms.asMilliseconds())
            DiagnosticLine("首帧 P95", state.diagnostics.firstFrameP95Ms.asMilliseconds())
            DiagnosticLine("丢弃旧帧", state.diagnostics.droppedFrames.toString())
        }
    }
}

@Composable
private fun DiagnosticLine(label: String, value: String) {
    Text(
        text = "$label：$value",
        color = Color.White.copy(alpha = 0.80f),
    )
}

/**
 * A null latency becomes "—"; 12.345 becomes "12.3 ms".
 */
private fun Double?.asMilliseconds(): String = this?.let { "%.1f ms".format(it) } ?: "—"
