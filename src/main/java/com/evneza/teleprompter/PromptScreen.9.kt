package com.evneza.teleprompter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is needed because ModalBottomSheet is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CreateScriptSheet(
    onDismiss: () -> Unit,
    onCreateBlank: () -> Unit
) {
    // onDismissRequest fires when the user swipes the sheet down or taps outside it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "新建文稿",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = CreatorPalette.ink
            )
            Text(
                text = "选择创建方式",
                modifier = Modifier.padding(top = 6.dp),
                fontSize = 16.sp,
                color = CreatorPalette.inkMuted
            )
            Spacer(modifier = Modifier.height(18.dp))
            // The whole card is the tap target. Tapping it calls only onCreateBlank, never
            // onDismiss, so closing the sheet after creating is left to the caller. Tests look up
            // this card by its tag.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("create-blank-script")
                    .clickable(onClick = onCreateBlank),
                shape = creatorCardShape,
                color = CreatorPalette.paper,
                border = BorderStroke(1.dp, CreatorPalette.divider)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 50dp tile holds a 25dp icon, half its width, centred by the Box.
                    Surface(
                        modifier = Modifier.size(50.dp),
                        shape = InverseCreatorShape,
                        color = CreatorPalette.ink
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Outlined.EditNote,
                                contentDescription = null,
                                tint = CreatorPalette.paper,
                                modifier = Modifier.size(25.dp)
                            )
                        }
                    }
                    Text(
                        text = "空白文稿",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = CreatorPalette.ink
                    )
                    Text(
                        text = "从这个版本的空白提词稿开始",
                        fontSize = 13.sp,
                        color = CreatorPalette.inkMuted
                    )
                }
            }
            Text(
                text = "写好后可以随时回到这里，继续修改或开始提词。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                fontSize = 13.sp,
                color = CreatorPalette.inkMuted,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun EditorScreen(
    draft: String,
    onDraftChange: (String) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onEnterPrompt: () -> Unit
) {
    // Saved with rememberSaveable so the expanded or collapsed editor survives rotation and
    // activity recreation. It starts collapsed, and only the lambda passed below changes it.
    var editorExpanded by rememberSaveable { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("editor-screen"),
        color = CreatorPalette.canvas
    ) {
        // The content holds no state of its own. It reads editorExpanded and reports changes back
        // through the callback.
        EditorScreenContent(
            onBack = onBack,
            draft = draft,
            onSave = onSave,
            onDraftChange = onDraftChange,
            editorExpanded = editorExpanded,
            onEditorExpandedChange = { editorExpanded = it },
            onEnterPrompt = onEnterPrompt
        )
    }
}
