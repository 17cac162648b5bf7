/*
 * Draws the two full-screen gates that can replace the main content: a privacy consent page and a
 * remote block page. Neither screen keeps any state. Every button only invokes a callback from the
 * caller, which decides what accepting, declining, acting or exiting does. The consent page puts
 * the policy sections in a weighted scrolling column, so its two buttons stay at the bottom
 * however long the text is. The block page shows either an action button or a fallback hint,
 * depending on which arguments are non-null.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val agreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("同意并开始使用", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

private val disagreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("不同意", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

private val exitButtonLabel: @Composable RowScope.() -> Unit = {
    Text("退出应用", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

/**
 * Shows the summary and sections from PrivacyContent and reports the user's choice through
 * onAccept or onDecline. It does not store consent itself; the caller does that in its onAccept
 * handler.
 */
@Composable
fun PrivacyConsentScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("privacy-consent-screen"),
        color = CreatorPalette.canvas
    ) {
        // safeDrawingPadding keeps the text and buttons clear of system bars and cutouts, which
        // matters because the activity draws edge to edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(28.dp))
            Text(
                text = "口播提词器",
                color = CreatorPalette.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "开始前，先了解隐私",
                color = CreatorPalette.ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = PrivacyContent.summary,
                color = CreatorPalette.inkMuted,
                fontSize = 15.sp,
                lineHeight = 23.sp
            )
            Spacer(Modifier.height(18.dp))
            // weight(1f) gives this column whatever height is left after the header above and the
            // buttons below. verticalScroll lets the sections scroll inside that space, so a long
            // policy never pushes the accept and decline buttons off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each entry of PrivacyContent.sections is destructured into a heading and a body
                // and drawn in list order, with a 16 dp gap after each body.
                for ((heading, body) in PrivacyContent.sections) {
                    Text(heading, color = CreatorPalette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(body, color = CreatorPalette.inkMuted, fontSize = 14.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(16.dp))
                }
                // The update date sits inside the scrolling area, after the last section, so it
                // only shows once the user scrolls to the end.
                Text(
                    text = "更新日期：${PrivacyContent.UPDATED_AT}",
                    color = CreatorPalette.inkMuted,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(18.dp))
            }
            // This button is the only path to onAccept. The test tags on these buttons are the
            // names UI tests look up.
            Button(
                onClick = onAccept,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("privacy-accept"),
                shape = creatorPillShape,
                colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary, contentColor = Color.White)
            ) { Text("同意并继续使用") }
            // The full-width Box centres the smaller text button under the accept button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                TextButton(
                    onClick = onDecline,
                    modifier = Modifier.testTag("privacy-decline")
                ) { Text("暂不使用", color = CreatorPalette.inkMuted) }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Block page for a version that has been switched off remotely. The caller supplies the title and
 * message, and it also chooses whether a download action exists by passing both actionLabel and
 * onAction, or leaving one of them null.
 */
@Composable
fun RemoteBlockScreen(
    title: String,
    message: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    onExit: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("remote-block-screen"),
        color = CreatorPalette.canvas
    ) {
        // Content is centred vertically here, while the consent page starts at the top.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = CreatorPalette.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // ifBlank also replaces a message made only of whitespace, so an empty policy message
            // still shows the built-in update notice.
            Text(
                text = message.ifBlank { "请更新到最新版本后再继续使用。旧版本可能存在问题，我们已经不再提供支持。" },
                color = CreatorPalette.inkMuted,
                fontSize = 16.sp,
                lineHeight = 24.sp
            )
            Spacer(Modifier.height(28.dp))
            // The action button only appears when both a label and a handler are supplied
            if (actionLabel != null && onAction != null) {
                Button(
                    onClick = onAction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTag("remote-block-action"),
                    shape = creatorPillShape,
                    colors = ButtonDefaults.buttonColors(containerColor = CreatorPalette.primary, contentColor = Color.White)
                ) { Text(actionLabel, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(8.dp))
            } else {
                // Without a usable action, this hint tells the user where to get a newer version
                // instead of offering a button.
                Text(
                    "请通过原来的下载渠道获取最新版本，或联系开发者。",
                    color = CreatorPalette.inkMuted,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.testTag("remote-block-hint")
                )
                Spacer(Modifier.height(8.dp))
            }
            // The exit button is drawn in both branches, so the user can always leave this screen.
            TextButton(
                onClick = onExit,
                modifier = Modifier.fillMaxWidth().testTag("remote-block-exit")
            ) { Text("关闭应用", color = CreatorPalette.inkMuted) }
        }
    }
}
