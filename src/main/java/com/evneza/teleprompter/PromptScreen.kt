package com.evneza.teleprompter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

/**
 * Icon, then a 6dp gap, then text; the RowScope receiver places them side by side.
 */
private val newLabel: @Composable RowScope.() -> Unit = {
    CreatorIcon("plus", Color.White, size = 20.dp, strokeWidth = 2.2f)
    Spacer(Modifier.width(6.dp))
    Text("新建", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

private val searchPlaceholder: @Composable () -> Unit = {
    Text("搜索文稿标题或内容", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

private val emptyDraftRow: @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge("doc", 52)
        // weight(1f) gives the text column all the width left after the badge and chevron, which
        // keeps the chevron at the row's end.
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text("新建空白文稿", color = CreatorPalette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("从零开始写一篇新的台词", color = CreatorPalette.inkMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
        }
        CreatorIcon("chevron-right", CreatorPalette.inkMuted, size = 20.dp)
    }
}

private val pastePlaceholder: @Composable () -> Unit = {
    Text("粘贴或输入你的文案，每段一行", color = CreatorPalette.inkMuted, fontSize = 17.sp)
}

private val enterPrompterLabel: @Composable RowScope.() -> Unit = {
    Text("进入提词", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Emits nothing; one shared non-null lambda for slots that should stay blank.
 */
private val emptyPlaceholder: @Composable () -> Unit = {}

/**
 * maxLines = 1 stops the badge from wrapping when space is tight.
 */
private val recommendedBadge: @Composable () -> Unit = {
    Text(
        "推荐",
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = CreatorPalette.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

private val editLabel: @Composable RowScope.() -> Unit = {
    Text("编辑文稿", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}
