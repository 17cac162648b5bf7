package com.evneza.teleprompter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the script editor panel: a title row, the script text field and the
// expand/collapse toggle that switches the editor between a tall and a short height.
@Composable
private fun EditorScriptPanel(text: String, onTextChange: (String) -> Unit, expandedState: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth().padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge("doc", 38)
            Text("口播文案", color = CreatorPalette.Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp))
        }
        Spacer(Modifier.height(8.dp))
        // All border colors and both container colors are transparent, so the field draws no
        // outline or fill of its own and shows the panel behind it. Its height is 420dp while
        // expandedState is true and 262dp otherwise.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth().height(if (expandedState.value) 420.dp else 262.dp).testTag("script-editor"),
            textStyle = TextStyle(color = CreatorPalette.Ink, fontSize = 19.sp, lineHeight = 32.sp),
            placeholder = { Text("粘贴或输入口播文案") },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = CreatorPalette.Primary,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
        )
        // Arrangement.End keeps the toggle at the right edge, below the text field.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The click writes straight into the caller's MutableState, so whoever owns that state
            // sees the change too. The icon shows "minimize" while expanded and "expand" while
            // collapsed. The "editor-expand" and "script-editor" tags let tests find these nodes.
            Box(
                modifier = Modifier.size(38.dp).testTag("editor-expand").background(CreatorPalette.Neutral, RoundedCornerShape(11.dp))
                    .clickable { expandedState.value = !expandedState.value },
                contentAlignment = Alignment.Center,
            ) { CreatorIcon(if (expandedState.value) "minimize" else "expand", CreatorPalette.Ink, size = 20.dp) }
        }
    }
}
