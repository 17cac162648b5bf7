/*
 * Draws the settings area: a main page plus privacy, background guide, crash record and version
 * history sub-pages, switched by a local page variable rather than the outer route. The main page
 * and the guide page poll permission and service state every 700 ms while shown, so changes made
 * in system settings appear without a resume event. Update checking is only displayed here; the
 * caller supplies the UpdateCheck state and the check action. openUpdateUrl at the end opens
 * download links and is also called from MainActivity.
 */
package com.evneza.teleprompter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Emits several children with no container of its own, so it relies on SettingsScaffold's
 * scrolling Column for vertical layout.
 */
private val privacySummaryContent: @Composable () -> Unit = {
    Text(PrivacyContent.summary, color = CreatorPalette.ink, fontSize = 15.sp, lineHeight = 23.sp)
    Spacer(Modifier.height(18.dp))
    PrivacyContent.sections.forEach { (title, body) ->
        Text(title, color = CreatorPalette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Same spacing as the consent page between each heading and its body.
        Spacer(Modifier.height(6.dp))
        Text(body, color = CreatorPalette.inkMuted, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(16.dp))
    }
    Text("更新日期：${PrivacyContent.UPDATED_AT}", color = CreatorPalette.inkMuted, fontSize = 13.sp)
    Spacer(Modifier.height(24.dp))
}

private val currentVersionBadge: @Composable () -> Unit = {
    Text(
        text = "当前版本",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = CreatorPalette.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

private val copyRecordLabel: @Composable RowScope.() -> Unit = {
    Text("复制记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

private val clearRecordLabel: @Composable RowScope.() -> Unit = {
    Text("清除记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The sub-page uses plain remember, so it returns to MAIN if this screen leaves composition or the
 * activity is recreated.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    updateCheck: UpdateCheck = UpdateCheck.Idle,
    onCheckUpdate: () -> Unit = {},
) {
    var page by remember { mutableStateOf(SettingsPage.MAIN) }
    // Back from a sub-page returns to MAIN. This handler is registered after the one in
    // PromptScreen, so it takes precedence while enabled. On MAIN it is disabled, and
    // PromptScreen's handler returns to home.
    BackHandler(enabled = page != SettingsPage.MAIN) { page = SettingsPage.MAIN }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("settings-screen"),
        color = CreatorPalette.canvas,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            // Each sub-page gets a back lambda that returns to MAIN, so the top bar back and the
            // system back behave the same.
            when (page) {
                SettingsPage.MAIN -> SettingsHomeScreen(
                    onBack = onBack,
                    onOpen = { page = it },
                    updateCheck = updateCheck,
                    onCheckUpdate = onCheckUpdate,
                )

                SettingsPage.PRIVACY -> PrivacyPolicyScreen(onBack = { page = SettingsPage.MAIN })
                SettingsPage.BACKGROUND -> BackgroundGuideScreen(onBack = { page = SettingsPage.MAIN })
                SettingsPage.CRASH -> CrashReportScreen(onBack = { page = SettingsPage.MAIN })
                SettingsPage.VERSION -> VersionHistoryScreen(onBack = { page = SettingsPage.MAIN })
            }
        }
    }
}

/**
 * The initial values are read once inside remember, and the LaunchedEffect below refreshes them.
 * They drive the background readiness row and the crash row.
 */
@Composable
private fun SettingsHomeScreen(
    onBack: () -> Unit,
    onOpen: (SettingsPage) -> Unit,
    updateCheck: UpdateCheck,
    onCheckUpdate: () -> Unit,
) {
    val context = LocalContext.current
    var batteryExempt by remember {
        mutableStateOf(BackgroundGuide.isIgnoringBatteryOptimizations(context))
    }
    var overlayAllowed by remember { mutableStateOf(BackgroundGuide.canDrawOverlays(context)) }
    var followEnabled by remember { mutableStateOf(PromptAccessibilityService.isEnabled(context)) }
    var crash by remember { mutableStateOf(CrashGuard.lastCrash(context)) }
    // Polls every 700 ms while this page is composed; leaving the page cancels the loop. The first
    // poll comes 700 ms after the initial reads.
    LaunchedEffect(Unit) {
        while (true) {
            delay(700)
            batteryExempt = BackgroundGuide.isIgnoringBatteryOptimizations(context)
            overlayAllowed = BackgroundGuide.canDrawOverlays(context)
            followEnabled = PromptAccessibilityService.isEnabled(context)
            crash = CrashGuard.lastCrash(context)
        }
    }
    // Ready when battery optimisation is ignored and at least one way of showing the window is
    // allowed. For example, exemption with only the accessibility service on counts as ready, and
    // the overlay permission without exemption does not.
    val backgroundReady = batteryExempt && (overlayAllowed || followEnabled)
    // Covers every UpdateCheck case, and Available shows the version name it carries.
    val updateLabel = when (updateCheck) {
        UpdateCheck.Idle -> "看看有没有新版本"
        UpdateCheck.Checking -> "正在检查…"
        UpdateCheck.UpToDate -> "已是最新版本"
        UpdateCheck.Unreachable -> "没连上，请检查网络后重试"
        is UpdateCheck.Available -> "发现新版本 ${updateCheck.versionName}，点击更新"
    }
    // Checking and Idle share the muted colour through else.
    val updateDetailColor = when (updateCheck) {
        is UpdateCheck.Available -> CreatorPalette.primary
        UpdateCheck.Unreachable -> CreatorPalette.warning
        UpdateCheck.UpToDate -> CreatorPalette.success
        else -> CreatorPalette.inkMuted
    }

    SettingsScaffold(title = "设置", onBack = onBack) {
        SectionLabel("使用保障")
        SettingsCard {
            SettingsRow(
                icon = "battery",
                title = "后台运行保障",
                detail = if (backgroundReady) "已设置好 · 悬浮提词可长期运行" else "建议设置 · 避免提词窗口被系统清掉",
                detailColor = if (backgroundReady) CreatorPalette.success else CreatorPalette.warning,
                testTag = "settings-background",
                onClick = { onOpen(SettingsPage.BACKGROUND) },
            )
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("隐私与数据")
        SettingsCard {
            SettingsRow(
                icon = "shield",
                title = "隐私政策",
                detail = "文稿、语音与视频都只保存在本机",
                testTag = "settings-privacy",
                onClick = { onOpen(SettingsPage.PRIVACY) },
            )
            CardDivider()
            SettingsRow(
                icon = "info",
                title = "异常记录",
                detail = if (crash == null) "没有记录" else "有一次异常，可复制给我们排查",
                detailColor = if (crash == null) CreatorPalette.inkMuted else CreatorPalette.warning,
                testTag = "settings-crash",
                onClick = { onOpen(SettingsPage.CRASH) },
            )
        }

        Spacer(Modifier.height(22.dp))
        SectionLabel("关于")
        SettingsCard {
            // Shows both the version name and the version code, read from AppInfo.
            SettingsRow(
                icon = "screen",
                title = "口播提词器",
                detail = "版本 ${AppInfo.versionName(context)}（${AppInfo.versionCode(context)}）· 查看更新历史",
                testTag = "settings-version",
                onClick = { onOpen(SettingsPage.VERSION) },
            )
            CardDivider()
            // Each tap calls the caller's action. MainActivity's checkForUpdates ignores taps
            // while a check is running.
            SettingsRow(
                icon = "refresh",
                title = "检查更新",
                detail = updateLabel,
                detailColor = updateDetailColor,
                testTag = "settings-check-update",
                onClick = onCheckUpdate,
            )
        }

        Spacer(Modifier.height(18.dp))
        // Footer note below the last card.
        Text(
            text = "语音识别在手机本地完成，不需要网络也能使用提词功能。",
            color = CreatorPalette.inkMuted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Wraps the shared privacy content in the scaffold, with a back action.
 */
@Composable
private fun PrivacyPolicyScreen(onBack: () -> Unit) {
    SettingsScaffold(title = "隐私政策", onBack = onBack) {
        privacySummaryContent()
    }
}

/**
 * Marks the changelog entry whose version string exactly equals the installed versionName.
 */
@Composable
private fun VersionHistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val current = AppInfo.versionName(context)
    SettingsScaffold(title = "更新历史", onBack = onBack) {
        Text(
            text = "口播提词器 · 当前版本 $current（${AppInfo.versionCode(context)}）",
            color = CreatorPalette.inkMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Entries are drawn in list order, one card each, with a 12 dp gap.
        Changelog.entries.forEach { entry ->
            SettingsCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = entry.version,
                            color = CreatorPalette.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // An exact string match; any difference in format from versionName means
                        // no badge.
                        if (entry.version == current) {
                            Spacer(Modifier.width(8.dp))
                            CurrentVersionBadge()
                        }
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = entry.date,
                            color = CreatorPalette.inkMuted,
                            fontSize = 13.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    entry.notes.forEach { note ->
                        Text(
                            text = "· $note",
                            color = CreatorPalette.inkMuted,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Text(
            text = "这里记录每个正式版本改了什么。",
            color = CreatorPalette.inkMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun CurrentVersionBadge() {
    Surface(shape = RoundedCornerShape(8.dp), color = CreatorPalette.primarySoft) {
        Text(
            text = "当前",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = CreatorPalette.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Polls battery, overlay and service state like the main page, but not the crash record. Rows with
 * done set to null show a chevron, because their state is not read.
 */
@Composable
private fun BackgroundGuideScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var batteryExempt by remember {
        mutableStateOf(BackgroundGuide.isIgnoringBatteryOptimizations(context))
    }
    var overlayAllowed by remember { mutableStateOf(BackgroundGuide.canDrawOverlays(context)) }
    var followEnabled by remember { mutableStateOf(PromptAccessibilityService.isEnabled(context)) }

    // Cancelled when the guide page leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(700)
            batteryExempt = BackgroundGuide.isIgnoringBatteryOptimizations(context)
            overlayAllowed = BackgroundGuide.canDrawOverlays(context)
            followEnabled = PromptAccessibilityService.isEnabled(context)
        }
    }

    SettingsScaffold(title = "后台运行保障", onBack = onBack) {
        Text(
            text = "国产手机为了省电，会在你切到相机等应用后冻结后台，导致提词窗口停止或消失。把下面几项设置好，悬浮提词就能稳定运行。",
            color = CreatorPalette.inkMuted,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )

        Spacer(Modifier.height(20.dp))
        // Opens the battery optimisation screen. The check mark appears on the next poll after the
        // user allows it.
        GuideAction(
            icon = "battery",
            title = "允许后台耗电",
            detail = if (batteryExempt) "已允许，不会被省电策略限制" else "点这里找到“口播提词器”，选择不限制/允许后台运行",
            done = batteryExempt,
            testTag = "guide-battery",
            onClick = { BackgroundGuide.openBatteryOptimization(context) },
        )

        Spacer(Modifier.height(12.dp))
        // Autostart state is not read, so this row never shows as done.
        GuideAction(
            icon = "sliders",
            title = "打开自启动管理",
            detail = "在系统列表里允许“口播提词器”自启动",
            done = null,
            testTag = "guide-autostart",
            onClick = { BackgroundGuide.openAutoStart(context) },
        )

        Spacer(Modifier.height(12.dp))
        GuideAction(
            icon = "expand",
            title = "允许显示在其他应用上层",
            detail = if (overlayAllowed) "已允许" else "悬浮提词窗口需要这个权限",
            done = overlayAllowed,
            testTag = "guide-overlay",
            onClick = { BackgroundGuide.openOverlayPermission(context) },
        )

        Spacer(Modifier.height(12.dp))
        GuideAction(
            icon = "wave",
            title = "悬浮跟随辅助服务",
            detail = if (followEnabled) "已开启" else "配合相机等其他应用一起收音时需要",
            done = followEnabled,
            testTag = "guide-follow",
            onClick = { BackgroundGuide.openAccessibility(context) },
        )

        Spacer(Modifier.height(12.dp))
        GuideAction(
            icon = "bell",
            title = "打开应用权限设置",
            detail = "检查麦克风、相机、通知是否都已允许",
            done = null,
            testTag = "guide-app-details",
            onClick = { BackgroundGuide.openAppDetails(context) },
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Reads the record once when composed and does not poll. Clearing updates the local copy directly.
 */
@Composable
private fun CrashReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var crash by remember { mutableStateOf(CrashGuard.lastCrash(context)) }

    SettingsScaffold(title = "异常记录", onBack = onBack) {
        val currentCrash = crash
        // Copied into a local val so the branches can smart-cast it.
        if (currentCrash == null) {
            Text(
                text = "目前没有异常记录。",
                color = CreatorPalette.inkMuted,
                fontSize = 15.sp,
            )
        } else {
            Text(
                text = "如果应用曾意外退出，下面是本机保存的技术记录。它只保存在你的手机里，不会自动上传。把内容复制给我们，可以更快定位问题。",
                color = CreatorPalette.inkMuted,
                fontSize = 14.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = creatorControlShape,
                color = CreatorPalette.paper,
            ) {
                Text(
                    text = currentCrash,
                    modifier = Modifier.padding(14.dp),
                    color = CreatorPalette.ink,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Puts the record text on the primary clip under a fixed label, then shows a short
                // toast.
                Button(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(
                            ClipData.newPlainText("口播提词器异常记录", currentCrash),
                        )
                        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .testTag("crash-copy"),
                    shape = creatorPillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CreatorPalette.primary,
                        contentColor = Color.White,
                    ),
                ) {
                    Text("复制", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Clears the stored record and the local copy, so the page switches to the
                // no-record text on recomposition.
                Button(
                    onClick = {
                        CrashGuard.clear(context)
                        crash = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .testTag("crash-clear"),
                    shape = creatorPillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CreatorPalette.neutral,
                        contentColor = CreatorPalette.ink,
                    ),
                ) {
                    Text("清除记录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * A fixed header with a back button and title, and the content below in a weighted scrolling
 * column. The content is laid out as Column children.
 */
@Composable
private fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .testTag("settings-back")
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                CreatorIcon("back", CreatorPalette.ink, size = 22.dp)
            }
            Text(
                text = title,
                color = CreatorPalette.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 10.dp),
        color = CreatorPalette.inkMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Card surface whose content is stacked in a full-width Column.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().creatorCardShadow(),
        shape = creatorCardShape,
        color = CreatorPalette.paper,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            content()
        }
    }
}

/**
 * Inset divider between rows inside a settings card.
 */
@Composable
private fun CardDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 18.dp),
        color = CreatorPalette.divider,
    )
}

/**
 * A tappable row with an icon, title, detail and chevron. Its parameter order differs from
 * GuideAction, and the call sites use named arguments.
 */
@Composable
private fun SettingsRow(
    icon: String,
    title: String,
    detail: String,
    onClick: () -> Unit,
    testTag: String,
    detailColor: Color = CreatorPalette.inkMuted,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CreatorIcon(icon, CreatorPalette.primary, size = 22.dp)
        Column(modifier = Modifier
            .weight(1f)
            .padding(start = 14.dp)) {
            Text(
                text = title,
                color = CreatorPalette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = detail,
                color = detailColor,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        CreatorIcon("chevron-right", CreatorPalette.inkMuted, size = 18.dp)
    }
}

/**
 * done has three states: true shows a check, false shows a 去设置 label, and null shows a chevron for
 * steps whose state is not tracked.
 */
@Composable
private fun GuideAction(
    icon: String,
    title: String,
    detail: String,
    done: Boolean?,
    testTag: String,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .clickable(onClick = onClick),
        shape = creatorCardShape,
        color = CreatorPalette.paper,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(CreatorPalette.primarySoft, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                CreatorIcon(icon, CreatorPalette.primary, size = 20.dp)
            }
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp)) {
                Text(
                    text = title,
                    color = CreatorPalette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = detail,
                    color = CreatorPalette.inkMuted,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            when (done) {
                true -> CreatorIcon("check", CreatorPalette.success, size = 20.dp)
                false -> Text(
                    text = "去设置",
                    color = CreatorPalette.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                null -> CreatorIcon("chevron-right", CreatorPalette.inkMuted, size = 18.dp)
            }
        }
    }
}

/**
 * Ignores blank URLs. FLAG_ACTIVITY_NEW_TASK lets it start the view intent from a non-activity
 * context. runCatching swallows any failure to start, such as no app being able to handle the URL,
 * so the caller gets no result or error.
 */
fun openUpdateUrl(context: Context, url: String) {
    if (url.isBlank()) return
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
