/*
 * Hosts the app's single Compose tree and chooses what it shows: the consent page until consent is
 * stored, a block page while a remote policy disables this version, and otherwise the prompt UI
 * driven by the shared PromptSessionController. Consent gates startRuntime, which initialises
 * PrompterRuntime, takes its controller and applies the cached and then the refreshed remote
 * policy. Starting a prompt runs a chain of checks in order: microphone permission, then the
 * accessibility service for AI follow (with short polling while it connects), then the overlay
 * permission, and finally a foreground FloatingPrompterService followed by moving the task to the
 * back. Plain flags carry that chain across system settings screens and onResume.
 */
package com.evneza.teleprompter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val laterUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("暂不更新", color = CreatorPalette.inkMuted, fontSize = 15.sp)
}

private val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

private val dontRemindLabel: @Composable RowScope.() -> Unit = { Text("不再提示") }

private val lastUsageIssueTitle: @Composable () -> Unit = { Text("上次使用时遇到问题") }

private val lastUsageIssueMessage: @Composable () -> Unit = {
    Text("应用记录了一次异常。你可以在“设置 → 异常记录”里查看并复制给我们，帮助我们尽快修好。")
}

class MainActivity : ComponentActivity() {
    /**
     * Assigned only in startRuntime. The when in setContent composes PromptContent only after
     * consentGiven is true, and consentGiven only becomes true after startRuntime has run, so
     * every read of controller happens after assignment.
     */
    private lateinit var controller: PromptSessionController
    /**
     * Makes startRuntime run at most once per activity instance. onResume also returns early while
     * it is false, so nothing runtime-related happens before consent.
     */
    private var runtimeStarted = false
    /**
     * Set just before the overlay permission screen is opened. onResume consumes it once: it
     * retries the start if the permission is now granted, and otherwise shows a toast.
     */
    private var pendingOverlayStart = false
    /**
     * True only when the accessibility settings were opened from the start flow's own dialog, so
     * returning from settings should continue starting the prompt. Opening settings from the
     * follow-service banner clears it, so that return only refreshes the flag.
     */
    private var startAfterAccessibility = false
    /**
     * Stops a second polling coroutine from starting while one is already waiting for the
     * accessibility service instance to appear.
     */
    private var waitingForAccessibility = false
    /**
     * Set from the launching intent's action. In editor mode the UI opens on the editor with
     * PrompterRuntime's editing draft, script edits are not applied to the session, saving moves
     * the task to the back, and prepareForUiIfNeeded is skipped.
     */
    private var startInEditor = false
    /**
     * This field and the ones below use mutableStateOf, so writing any of them recomposes the
     * content set in onCreate.
     */
    private var accessibilityEnabled by mutableStateOf(false)
    /**
     * Non-null while the latest applied policy disables this version. setContent then shows the
     * block screen in place of the prompt UI.
     */
    private var blocked by mutableStateOf<RemotePolicy?>(null)
    private var updateAvailable by mutableStateOf<RemotePolicy?>(null)
    /**
     * Progress of a check the user started from settings. The Checking value also makes
     * checkForUpdates ignore repeated taps.
     */
    private var updateCheck by mutableStateOf<UpdateCheck>(UpdateCheck.Idle)
    private var consentGiven by mutableStateOf(false)
    /**
     * Text of the last recorded crash. A non-null value shows the recovery dialog over the prompt
     * UI.
     */
    private var crashNotice by mutableStateOf<String?>(null)
    /**
     * Created in a field initialiser because activity result launchers must be registered before
     * the activity reaches STARTED.
     */
    private val accessibilitySettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code is not inspected; the enabled flag is re-read from the system, because
        // the user may have changed it or left it unchanged.
        accessibilityEnabled = PromptAccessibilityService.isEnabled(this)
        if (startAfterAccessibility) {
            startAfterAccessibility = false
            // The wait is a suspend function, so it runs in lifecycleScope and is cancelled if the
            // activity is destroyed.
            lifecycleScope.launch { awaitAccessibilityThenStart() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        enterImmersiveMode()

        // A safe call on intent, so a missing intent counts as a normal launch rather than editor
        // mode.
        startInEditor = intent?.action == ACTION_EDIT_FLOATING
        accessibilityEnabled = PromptAccessibilityService.isEnabled(this)

        // 首次启动先征得用户同意，之后才启动应用运行时。
        consentGiven = ConsentStore.accepted(this)
        // The crash record is read only once consent exists. Before that crashNotice stays null,
        // and the consent accept handler reads it instead.
        crashNotice = if (consentGiven) CrashGuard.lastCrash(this) else null
        if (consentGiven) startRuntime()

        setContent {
            CreatorTheme {
                // Copied to a local val so the branch below can smart-cast it to non-null; a
                // delegated property such as blocked cannot be smart-cast.
                val blockedPolicy = blocked
                // Branch order matters. Consent is checked first, and no policy can be applied
                // before consent because applyRemotePolicy runs only from startRuntime. The block
                // screen then takes precedence over the prompt UI.
                when {
                    !consentGiven ->
                        PrivacyConsentScreen(
                            onAccept = {
                                ConsentStore.accept(this)
                                if (!runtimeStarted) {
                                    // Follows the same order as onCreate: read the crash record,
                                    // start the runtime, and only then set consentGiven. Setting
                                    // consentGiven last keeps PromptContent from being composed
                                    // before controller is assigned.
                                    crashNotice = CrashGuard.lastCrash(this)
                                    startRuntime()
                                }
                                consentGiven = true
                            },
                            onDecline = { finishAndRemoveTask() },
                        )

                    blockedPolicy != null -> {
                        // An empty address means no action button is passed, so RemoteBlockScreen
                        // shows its hint text instead.
                        val address = downloadAddress(this, blockedPolicy)
                        RemoteBlockScreen(
                            title = "这个版本已停止使用",
                            message = blockedPolicy.message,
                            actionLabel = if (address.isNotBlank()) "去下载新版本" else null,
                            onAction = { openUpdateUrl(this, address) },
                            onExit = { finishAndRemoveTask() },
                        )
                    }

                    else -> PromptContent()
                }
            }
        }
    }

    /**
     * Connects PromptScreen to the controller and PrompterRuntime, and layers the update and crash
     * dialogs over it. collectAsState turns the controller state, the home request counter and the
     * prompt style flows into Compose state, so each new value recomposes the screen.
     */
    @Composable
    private fun PromptContent() {
        val state by controller.state.collectAsState()
        val homePrompt by PrompterRuntime.homeRequest.collectAsState()
        val promptStyle by PrompterRuntime.style.collectAsState()
        // On grant the start flow continues. On denial only a toast is shown, so the user has to
        // press start again.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                startPromptIfReady()
            } else {
                Toast.makeText(this, "需要麦克风权限才能语音跟随", Toast.LENGTH_LONG).show()
            }
        }

        PromptScreen(
            state = state,
            initialScript = controller.currentScript,
            // 编辑模式下文稿改动不回写到当前会话
            onScriptApplied = if (startInEditor) {
                { _: String -> }
            } else {
                { script: String -> controller.replaceScript(script) }
            },
            onModeSelected = { controller.selectMode(it) },
            onSessionModeSelected = { controller.selectSessionMode(it) },
            uniformSpeed = promptStyle.scrollSpeedCharsPerSecond,
            onUniformSpeedSelected = { speed ->
                PrompterRuntime.updateStyle(promptStyle.copy(scrollSpeedCharsPerSecond = speed))
            },
            promptStyle = promptStyle,
            onPromptStyleChange = { PrompterRuntime.updateStyle(it) },
            followServiceEnabled = accessibilityEnabled,
            onEnableFollowService = {
                startAfterAccessibility = false
                accessibilitySettings.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            },
            onStartRequested = {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The microphone is already granted, so the flow goes straight on to the
                    // accessibility and overlay checks.
                    startPromptIfReady()
                } else {
                    // Otherwise permission is requested; the launcher callback above resumes with
                    // startPromptIfReady on grant.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            onCameraStartRequested = { draft ->
                if (controller.currentScript != draft) {
                    // The draft is written to the controller only when it differs from the current
                    // script, so starting the camera with unchanged text leaves the session script
                    // as it is.
                    controller.replaceScript(draft)
                }
                startActivity(Intent(this, CameraPromptActivity::class.java))
            },
            onBackOne = controller::backOne,
            onLocateCurrent = controller::locateCurrent,
            onTogglePaused = controller::togglePaused,
            onStop = controller::stop,
            onReturnToSetup = controller::returnToSetup,
            onRestartFromBeginning = controller::restartFromBeginning,
            onManualAnchor = controller::manualAnchor,
            onFirstFrame = controller::recordFirstRenderFrame,
            homeRequest = homePrompt,
            onEditedSave = { if (startInEditor) { PrompterRuntime.saveEditedDraft(it); moveTaskToBack(true) } },
            onEditedCancel = { if (startInEditor) PrompterRuntime.cancelEditing() },
            onEditRequested = PrompterRuntime::requestEdit,
            onCloseFloating = PrompterRuntime::closeFloatingSession,
            initialRoute = if (startInEditor) CreatorRoute.EDITOR else CreatorRoute.HOME,
            initialDraft = PrompterRuntime.editingDraft,
            updateCheck = updateCheck,
            onCheckUpdate = ::checkForUpdates,
        )

        // 更新提示对话框
        updateAvailable?.let { policy ->
            val url = downloadAddress(this, policy)
            // hasUrl decides the shape of the whole dialog: the reassurance line, the download
            // icon, the confirm label, and whether a dismiss button exists at all.
            val hasUrl = url.isNotBlank()
            // Dismissing, confirming or choosing later only clears updateAvailable in this
            // instance. The next applyPolicy call, from a refresh or a manual check, can set it
            // again.
            AlertDialog(
                onDismissRequest = { updateAvailable = null },
                title = {
                    Text(
                        text = if (policy.latestVersionName.isNotBlank()) {
                            "新版本 ${policy.latestVersionName} 已发布"
                        } else {
                            "发现新版本"
                        },
                    )
                },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = policy.message.ifBlank { "建议更新后再使用，体验会更顺畅。" },
                        )
                        if (hasUrl) {
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "更新不会丢失你已保存的文稿",
                                color = CreatorPalette.inkMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            updateAvailable = null
                            openUpdateUrl(this, url)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag("update-confirm"),
                        shape = creatorPillShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CreatorPalette.primary,
                            contentColor = Color.White,
                        ),
                    ) {
                        if (hasUrl) {
                            CreatorIcon("download", Color.White, size = 18.dp, strokeWidth = 2f)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            if (hasUrl) "立即更新" else "知道了",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                dismissButton = if (hasUrl) {
                    { TextButton(onClick = { updateAvailable = null }, modifier = Modifier.testTag("update-later")) { Text("稍后再说") } }
                } else null,
            )
        }

        // 崩溃恢复提示：上次运行异常退出时告知，并可清除标记，避免重复打扰
        crashNotice?.let {
            // Acknowledging only hides the dialog. The clear button also calls CrashGuard.clear
            // before hiding it.
            AlertDialog(
                onDismissRequest = { crashNotice = null },
                title = { Text("上次异常退出") },
                text = { Text("应用上次运行时意外退出。") },
                confirmButton = {
                    TextButton(onClick = { crashNotice = null }) { Text("知道了") }
                },
                dismissButton = {
                    TextButton(onClick = { CrashGuard.clear(this); crashNotice = null }) { Text("清除记录") }
                },
            )
        }
    }

    /**
     * Runs at most once. The order matters: PrompterRuntime must be initialised before its
     * controller is read; UI preparation is skipped in editor mode; and the remote policy is
     * applied last, so it can block a runtime that is already set up.
     */
    private fun startRuntime() {
        if (runtimeStarted) return
        runtimeStarted = true
        PrompterRuntime.initialize(applicationContext)
        controller = PrompterRuntime.controller
        if (!startInEditor) PrompterRuntime.prepareForUiIfNeeded()
        applyRemotePolicy()
    }

    /** 先用缓存立即生效，再异步拉取最新策略（含强制下架/版本）。 */
    private fun applyRemotePolicy() {
        // The version code is read once and shared by the cached and the refreshed policy. A
        // cached policy applies synchronously, before the first frame. A refresh that returns null
        // leaves the cached decision in place, and a non-null one overwrites it.
        val current = AppInfo.versionCode(this)
        RemoteControl.cached(this)?.let { applyPolicy(it, current) }
        lifecycleScope.launch {
            RemoteControl.refresh(this@MainActivity)?.let { applyPolicy(it, current) }
        }
    }

    /**
     * Applies a policy to the two screen states. Disabled wins over any version check: the update
     * prompt is cleared, so only the block screen shows.
     */
    private fun applyPolicy(policy: RemotePolicy, current: Long) {
        if (policy.disabled) {
            updateAvailable = null
            blocked = policy
            // 立即停止已在运行的浮层，不必等用户退出 App
            FloatingPrompterService.stopSession()
        } else {
            blocked = null
            // The update prompt appears only when the installed version is below minVersionCode.
            // For example, current 12 with minVersionCode 15 shows it, and 15 or above clears it.
            updateAvailable = if (current < policy.minVersionCode) policy else null
        }
    }

    /** 用户主动检查更新；靠 Unreachable 区分"没网"和"已最新"。 */
    internal fun checkForUpdates() {
        // A tap while a check is running is ignored, so at most one fetch is started from here at
        // a time.
        if (updateCheck is UpdateCheck.Checking) return
        updateCheck = UpdateCheck.Checking
        lifecycleScope.launch {
            val current = AppInfo.versionCode(this@MainActivity)
            // A null fetch result is the only case reported as Unreachable.
            val policy = RemoteControl.fetch(this@MainActivity)
            updateCheck = when {
                policy == null -> UpdateCheck.Unreachable
                // A disabled policy reports UpToDate here. What the user actually sees is the
                // block screen, which applyPolicy below switches on.
                policy.disabled -> UpdateCheck.UpToDate
                current < policy.minVersionCode ->
                    UpdateCheck.Available(policy.latestVersionName.ifBlank { "新版本" })
                else -> UpdateCheck.UpToDate
            }
            // A fetched policy also updates blocked and updateAvailable, so a manual check can
            // raise the update dialog or the block screen.
            if (policy != null) applyPolicy(policy, current)
        }
    }

    /**
     * Runs on every return from system settings or permission screens. Before consent it does
     * nothing.
     */
    override fun onResume() {
        super.onResume()
        if (!runtimeStarted) return
        // Re-read because the user may have switched the service on or off in system settings.
        accessibilityEnabled = PromptAccessibilityService.isEnabled(this)
        if (!startInEditor) PrompterRuntime.prepareForUiIfNeeded()
        // Consumed once, so a later resume does not retry the start again.
        if (pendingOverlayStart) {
            pendingOverlayStart = false
            if (Settings.canDrawOverlays(this)) startPromptIfReady()
            else Toast.makeText(this, "需要开启“显示在其他应用上层”权限", Toast.LENGTH_LONG).show()
        }
    }

    // 沉浸式全屏：隐藏状态栏/导航栏；滑动可临时唤出后自动隐藏。
    private fun enterImmersiveMode() {
        // Uses the deprecated systemUiVisibility flags. The LAYOUT flags let content lay out as if
        // the bars were hidden, so the layout does not jump when a swipe shows them.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    /**
     * The gate chain for starting the floating session. Each failing check returns and leaves a
     * way back in: the polling coroutine, the accessibility settings callback, or onResume for the
     * overlay permission. Every way back calls this method again, so all checks are re-run.
     */
    private fun startPromptIfReady() {
        // Only AI follow needs the accessibility service. Uniform mode goes straight to the
        // overlay check.
        val aiFollow = controller.state.value.sessionMode == PromptSessionMode.AI_FOLLOW
        if (aiFollow && PromptAccessibilityService.instance == null) {
            // 辅助服务已开启但尚未连上时短暂等待；未开启时明确提示用户去开启，
            // 而不是无声启动浮层。
            if (PromptAccessibilityService.isEnabled(this)) {
                // Without this guard, repeated taps would each start their own polling loop.
                if (!waitingForAccessibility) {
                    lifecycleScope.launch {
                        waitingForAccessibility = true
                        try {
                            // Up to 30 tries 100 ms apart, about 3 seconds in total. When an
                            // instance is found, it re-enters this method, which now passes the
                            // service check, and returns from the whole coroutine.
                            repeat(30) {
                                if (PromptAccessibilityService.instance != null) {
                                    startPromptIfReady()
                                    return@launch
                                }
                                delay(100)
                            }
                            // Reached only if no instance appeared within the 30 tries.
                            Toast.makeText(this@MainActivity, "辅助服务已开启，正在连接，请稍后再试", Toast.LENGTH_LONG).show()
                        } finally {
                            // finally resets the guard on every exit path, including the early
                            // return and cancellation.
                            waitingForAccessibility = false
                        }
                    }
                }
                return
            }
            // Shown when AI follow is chosen but the service is switched off. The positive button
            // sets startAfterAccessibility before opening settings, so the settings result
            // continues the start. The negative button does nothing further.
            android.app.AlertDialog.Builder(this)
                .setTitle("开启悬浮跟随辅助服务")
                .setMessage(
                    "用于显示提词窗口，并支持与相机同时收音。语音在本地处理；不读取其他应用屏幕、不模拟点击。\n\n" +
                        "请在“已下载的应用”中选择“口播提词器”并开启。可随时在系统设置中关闭。",
                )
                .setNegativeButton("暂不开启", null)
                .setPositiveButton("去开启") { _, _ ->
                    startAfterAccessibility = true
                    accessibilitySettings.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }
                .show()
            return
        }
        // The overlay permission is needed only when no accessibility service instance is
        // connected; with an instance, the overlay check is skipped.
        if (PromptAccessibilityService.instance == null && !Settings.canDrawOverlays(this)) {
            // Remembered so that onResume retries once the user comes back from the permission
            // screen.
            pendingOverlayStart = true
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            )
            startActivity(intent)
            return
        }
        startFloatingSession()
    }

    private fun startFloatingSession() {
        val serviceIntent = Intent(this, FloatingPrompterService::class.java)
        // A service started this way must call startForeground soon after it starts, as the
        // platform requires for foreground services.
        ContextCompat.startForegroundService(this, serviceIntent)
        // 启动浮层后切到后台，露出外部 App，形成“外部窗口上层”跟随体验。
        moveTaskToBack(true)
    }

    /**
     * 授权完成后等待辅助服务连接；有限短轮询，不要求用户再次点击。
     */
    internal suspend fun awaitAccessibilityThenStart() {
        // Called from the settings result. If the user came back without enabling the service, a
        // toast suggests the other modes and the flow stops.
        if (!PromptAccessibilityService.isEnabled(this)) {
            Toast.makeText(this, "尚未开启辅助服务，可改用匀速提词或拍摄提词", Toast.LENGTH_LONG).show()
            return
        }
        // 20 polls 100 ms apart, about 2 seconds, which is shorter than the 30-poll wait in
        // startPromptIfReady. A hit re-enters startPromptIfReady, which repeats every check,
        // including the overlay check.
        repeat(20) {
            if (PromptAccessibilityService.instance != null) {
                startPromptIfReady()
                return
            }
            delay(100)
        }
        Toast.makeText(this, "辅助服务正在连接，请稍后再次开始", Toast.LENGTH_LONG).show()
    }

    companion object {
        /** 编辑模式：打开编辑页修改悬浮提词的文稿，保存后回到提词器 */
        const val ACTION_EDIT_FLOATING = "com.evneza.teleprompter.EDIT_FLOATING"
    }
}
