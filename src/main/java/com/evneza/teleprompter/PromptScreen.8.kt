package com.evneza.teleprompter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun EmptyLibrary(title: String, detail: String, actionLabel: String?, onAction: () -> Unit) = Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 54.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, color = CreatorPalette.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
    Text(detail, color = CreatorPalette.inkMuted, fontSize = 15.sp, textAlign = TextAlign.Center)
    // The button and its 6dp spacer appear only when actionLabel is non-null, so onAction cannot
    // fire otherwise. Because spacedBy also adds 12dp on each side of the spacer, the gap from
    // detail to button is 12 + 6 + 12 = 30dp.
    if (actionLabel != null) { Spacer(Modifier.height(6.dp)); Button(onClick = onAction, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary)) { Text(actionLabel, fontWeight = FontWeight.SemiBold) } }
}

/**
 * An empty Modifier is passed when testTag is null, so no tag is set. The tag goes before
 * clickable in the chain.
 */
@Composable private fun PrimaryActionButton(label: String, onClick: () -> Unit, testTag: String? = null, trailingIcon: String? = null) = Surface(Modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = CreatorPalette.primary) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The 5dp spacer is added only with an icon, so a label without one keeps symmetric 12dp
        // padding.
        if (trailingIcon != null) { Spacer(Modifier.width(5.dp)); CreatorIcon(trailingIcon, Color.White, size = 16.dp, strokeWidth = 2.1f) }
    }
}

/**
 * Same shape, padding and text size as PrimaryActionButton; only the colours differ.
 */
@Composable private fun TextActionButton(label: String, onClick: () -> Unit, testTag: String? = null) = Surface(
    Modifier.then(if (testTag != null) Modifier.testTag(testTag) else Modifier).clickable(onClick = onClick),
    shape = RoundedCornerShape(12.dp), color = CreatorPalette.neutral
) { Text(label, Modifier.padding(horizontal = 12.dp, vertical = 11.dp), color = CreatorPalette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }

// Clears the script card's state flag, then runs the click action.
private fun dismissScriptCard(onClick: () -> Unit, state: MutableState<Boolean>) { state.value = false; onClick() }
