package com.evneza.teleprompter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SegmentButton(
    label: String,
    icon: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    recommended: Boolean = false,
    enabled: Boolean = true
) {
    // Selection takes priority over enabled, so a selected but disabled segment still shows white
    // content on the primary fill.
    val contentColor = when {
        selected -> Color.White
        enabled -> CreatorPalette.ink
        else -> CreatorPalette.inkMuted
    }
    // Fills whatever bounds the caller's modifier gives, so the parent decides each segment's
    // size; when disabled the click is ignored but the segment stays visible.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(enabled = enabled, onClick = onClick),
        shape = creatorControlShape,
        color = if (selected) CreatorPalette.primary else Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CreatorIcon(icon, contentColor, size = 21.dp)
            Spacer(Modifier.width(7.dp))
            Text(
                label,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1
            )
            if (recommended) {
                Spacer(Modifier.width(7.dp))
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) Color.White else CreatorPalette.primarySoft
                ) {
                    Text("今日推荐", color = CreatorPalette.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
                }
            }
        }
    }
}

@Composable
private fun FollowServiceBanner(enabled: Boolean, onEnable: () -> Unit) {
    // The banner only reacts to taps while the service is off; once it is on, tapping does
    // nothing, though the chevron is still drawn.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("follow-service-banner")
            .clickable(enabled = !enabled, onClick = onEnable),
        shape = creatorControlShape,
        color = if (enabled) CreatorPalette.successSoft else CreatorPalette.warningSoft
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 22dp colored circle behind a 14dp icon, leaving a visible ring around the glyph.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(
                        if (enabled) CreatorPalette.success else CreatorPalette.warning,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                CreatorIcon(
                    if (enabled) "check" else "plus",
                    Color.White,
                    size = 14.dp,
                    strokeWidth = 2.4f
                )
            }
            // weight(1f) gives the message all the width left over, which pushes the chevron to
            // the far edge.
            Text(
                text = if (enabled) "AI 跟随服务已开启" else "AI 跟随服务未开启，点此去开启",
                color = if (enabled) CreatorPalette.success else CreatorPalette.warning,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            )
            CreatorIcon(
                "chevron-right",
                if (enabled) CreatorPalette.success else CreatorPalette.warning,
                size = 18.dp
            )
        }
    }
}
