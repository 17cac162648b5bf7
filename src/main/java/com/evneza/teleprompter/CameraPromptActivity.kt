/*
 * Runs a camera recording screen that shows a movable teleprompter window over a live camera
 * preview. In onCreate it reads the script and session mode from the shared runtime controller,
 * then stops that shared session and the floating service. It then builds its own
 * PromptSessionController, whose audio source subscribes to the RecordingAudio of the current
 * take. The preview is opened through openPreview only while the activity is visible and
 * permissions are granted. Camera switches, starting a take and ending a take all run on the
 * main-thread scope `work` and coordinate through the busy, ready and recording flags, which also
 * decide which buttons are enabled.
 */
package com.evneza.teleprompter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.evneza.teleprompter.speech.SherpaStreamingRecognizerFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CameraPromptActivity : ComponentActivity() {
    /**
     * Created in onCreate; because it is lateinit, reading currentPromptState or cameraStatus
     * before onCreate throws.
     */
    internal lateinit var controller: PromptSessionController
    /**
     * Non-null from openPreview until onStop or onDestroy closes it; switchCamera and
     * beginRecording return early while it is null, and openPreview refuses to build a second one
     * while it is set.
     */
    internal var camera: PromptCamera? = null
    /**
     * Assigned by beginRecording before the controller is started, because the controller's audio
     * source factory does checkNotNull on it; cleared again when starting a take fails.
     */
    internal var microphone: RecordingAudio? = null
    /**
     * Main.immediate runs a launched block in place when already on the main thread, so flags such
     * as busy are set before launch returns; SupervisorJob keeps one failing child, such as the
     * recording monitor, from cancelling the others.
     */
    internal val work = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Job of the latest camera open; switchCamera cancels it before starting another open, and
     * onStop cancels it before closing the camera.
     */
    internal var opening: Job? = null
    /**
     * Compose state, so the preview starts on the front-facing camera; switchCamera updates it
     * only after an open with the new facing succeeds.
     */
    private var front by mutableStateOf(true)
    /**
     * True between onResume and onStop; openPreview does nothing while it is false, and
     * beginRecording reads it to end a take that finished starting after the activity had stopped.
     */
    internal var visible = false
    /**
     * Captured from the AndroidView factory, so onResume and beginRecording can reopen the preview
     * on a surface that is already available.
     */
    internal var textureView: TextureView? = null
    /**
     * Per-take folder under filesDir/recordings/<random UUID>, holding video.mp4 and
     * microphone.pcm; endRecording requires it to be non-null.
     */
    private var recordingFolder: File? = null
    private var recordingMonitor: Job? = null
    /**
     * Width divided by height, for example 9/16 = 0.5625; onCreate overwrites it from the saved
     * settings, and the camera callback updates it again.
     */
    private var previewAspect by mutableFloatStateOf(9f / 16f)
    private var videoSettings by mutableStateOf(CameraVideoSettings())
    /**
     * Null until the camera reports what it supports; every format button stays disabled while it
     * is null, so their checkNotNull calls only run once it is set.
     */
    private var videoCapabilities by mutableStateOf<CameraVideoCapabilities?>(null)
    /**
     * Read once, when openPreview hands it to a newly created PromptCamera; stays 0 until
     * something updates it.
     */
    internal var deviceOrientation = 0
    private val orientationListener by lazy { DeviceOrientationListener(this) }

    internal var recording by mutableStateOf(false)
    /**
     * True while a camera open, a recording start or a save is in flight; every user action and
     * leave() checks it first.
     */
    internal var busy by mutableStateOf(false)
    internal var ready by mutableStateOf(false)

    /**
     * Shown in preference to message, and only when the controller has no error of its own.
     */
    internal var cameraError by mutableStateOf<String?>(null)
    internal var message by mutableStateOf("正在准备相机…")

    private var permitted by mutableStateOf(false)

    /**
     * Counted in seconds: the timer shows elapsed / 60 as minutes and pads the remainder to two
     * digits, so 125 is shown as 2:05.
     */
    internal var elapsed by mutableLongStateOf(0)
    /**
     * A non-null value enables the play button and keeps the status text visible, because the idle
     * check requires it to be null.
     */
    internal var savedUri by mutableStateOf<Uri?>(null)
    internal val lastRecordedUri: Uri?
        get() = savedUri
    internal val currentPromptState: PromptUiState
        get() = controller.state.value
    /**
     * A single-line diagnostic snapshot that combines the flags with the controller's current
     * state.
     */
    internal val cameraStatus: String
        get() =
            "ready=$ready busy=$busy recording=$recording visible=$visible " +
                "message=$message state=${controller.state.value}"

    /**
     * The callback ignores the result map and checks each permission again, so permissions that
     * were granted earlier also count; all of them must be granted for permitted to become true.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        permitted = requiredPermissions().all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        if (!permitted) message = "拍摄提词需要相机和麦克风权限，请允许后重试"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for the whole time this screen is shown, including long takes.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        videoSettings = CameraVideoSettings.load(this)
        previewAspect = videoSettings.aspect.ratio
        // The runtime must be initialized before its controller and style are read on the next
        // lines.
        PrompterRuntime.initialize(applicationContext)
        val script = PrompterRuntime.controller.currentScript
        val mode = PrompterRuntime.controller.state.value.sessionMode
        // The script and mode are captured above, before the shared controller is stopped, so this
        // session starts from the same text and mode.
        FloatingPrompterService.stopSession()
        PrompterRuntime.controller.stop()
        // The audio source factory runs only after beginRecording has assigned microphone, so each
        // subscription reads the current take's audio.
        controller = PromptSessionController(
            initialScript = script,
            audioSourceFactory = { checkNotNull(microphone).subscribe() },
            modelLoader = PromptModelLoader(
                ValidationEntitlementProvider,
                SherpaStreamingRecognizerFactory(
                    assets,
                    SystemClock::elapsedRealtimeNanos,
                ),
            ),
        )
        // Carries the mode and the scroll speed over from the shared runtime, then prepares, so
        // the phase can reach READY and enable the record button.
        controller.selectSessionMode(mode)
        controller.updateUniformSpeed(PrompterRuntime.style.value.scrollSpeedCharsPerSecond)
        controller.prepare()
        // Permissions are checked synchronously here; the system dialog is requested only when at
        // least one of them is missing.
        permitted = requiredPermissions().all {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        if (!permitted) permissions.launch(requiredPermissions())
        setContent { CreatorTheme { CameraScreen() } }
    }

    /**
     * Below API 29 (Q), writing to shared storage also needs WRITE_EXTERNAL_STORAGE; newer
     * versions ask only for the camera and the microphone.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        }

    @Composable
    private fun CameraScreen() {
        val state by controller.state.collectAsState()
        val style by PrompterRuntime.style.collectAsState()
        // Width starts at Float.MAX_VALUE, so the first layout clamps it to the full area width;
        // height and the offsets are in dp.
        var width by remember { mutableStateOf(Float.MAX_VALUE) }
        var height by remember { mutableStateOf(230f) }
        var offsetX by remember { mutableStateOf(0f) }
        var offsetY by remember { mutableStateOf(0f) }
        // Computed once from the controller's script with blank lines removed; used as placeholder
        // segments while the controller state has none yet.
        val scriptLines = remember { controller.currentScript.lines().filter { it.isNotBlank() } }
        val displayed = if (state.segments.isEmpty()) state.copy(segments = scriptLines) else state
        var expanded by remember { mutableStateOf(true) }
        // Bounds of the prompt window in root pixels; the tap detector on the outer Box ignores
        // taps that fall inside it.
        var windowBounds by remember { mutableStateOf(Rect.Zero) }
        // Drag and resize deltas arrive in pixels and are divided by this factor to get dp; for
        // example, 55 px at density 2.75 becomes 20 dp.
        val density = LocalDensity.current.density
        val back = { leave() }
        BackHandler(onBack = back)
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("camera-prompt-screen")
                .pointerInput(Unit) {
                    // Tapping outside the prompt window shows or hides the controls.
                    detectTapGestures { position ->
                        if (!windowBounds.contains(position)) expanded = !expanded
                    }
                },
        ) {
            // The TextureView exists only once permissions are granted, so its surface listener
            // can only open the camera after that.
            if (permitted) {
                Box(modifier = Modifier.fillMaxSize()) {
                    AndroidView(
                        factory = { context ->
                            TextureView(context).apply {
                                textureView = this
                                surfaceTextureListener =
                                    PreviewSurfaceListener(this@CameraPromptActivity, this)
                            }
                        },
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .testTag("camera-preview-surface"),
                    )
                }
            }
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Provides maxWidth and maxHeight in dp, which bound the size and position of the
                // prompt window below.
                BoxWithConstraints(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    // top controls
                    if (expanded) {
                        Row(
                            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("camera-top-controls"),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            IconButton(
                                onClick = { leave() },
                                enabled = !busy,
                                modifier = Modifier.semantics { contentDescription = "返回" },
                                content = backIcon,
                            )
                            if (recording) {
                                Text(
                                    "● ${elapsed / 60}:${(elapsed % 60).toString().padStart(2, '0')}",
                                    color = Color.White,
                                )
                            }
                            // Video format settings, each tap cycles to the next value
                            Row(
                                modifier = Modifier.testTag("camera-format"),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each format button asks the capabilities for the next valid
                                // value and reopens the camera with it, and is disabled during
                                // recording, while busy or before capabilities arrive.
                                cameraSetting(
                                    enabled = ready && !busy && !recording && videoCapabilities != null,
                                    label = videoSettings.aspect.label,
                                    description = "切换画面比例",
                                    tag = "camera-aspect",
                                ) {
                                    applyVideoSettings(
                                        checkNotNull(videoCapabilities)
                                            .nextAspect(videoSettings)
                                    )
                                }
                                cameraSetting(
                                    enabled = ready && !busy && !recording && videoCapabilities != null,
                                    label = videoSettings.quality.label,
                                    description = "切换清晰度",
                                    tag = "camera-quality",
                                ) {
                                    applyVideoSettings(
                                        checkNotNull(videoCapabilities)
                                            .nextQuality(videoSettings)
                                    )
                                }
                                cameraSetting(
                                    enabled = ready && !busy && !recording && videoCapabilities != null,
                                    label = videoSettings.fps.toString(),
                                    description = "切换帧率",
                                    tag = "camera-fps",
                                ) {
                                    applyVideoSettings(
                                        checkNotNull(videoCapabilities)
                                            .nextFps(videoSettings)
                                    )
                                }
                                // The mirror button only flips the flag, yet it shares the same
                                // enable condition and also reopens the camera.
                                cameraSetting(
                                    enabled = ready && !busy && !recording && videoCapabilities != null,
                                    label = if (videoSettings.mirror) "镜像开" else "镜像关",
                                    description = "切换镜像",
                                    tag = "camera-mirror",
                                ) {
                                    applyVideoSettings(
                                        videoSettings.copy(mirror = !videoSettings.mirror)
                                    )
                                }
                            }
                        }
                    }
                    // Example: an area of 360 by 600 with the controls expanded gives topInset 52
                    // and usableHeight 548, width MAX_VALUE clamped to 360, height 230 kept,
                    // maxOffsetX 0 and maxOffsetY 370.
                    val areaHeight = maxHeight.value
                    val areaWidth = maxWidth.value
                    // The lower bound of 180 is capped at the area size, so the coerceIn range
                    // stays valid even when the area is narrower than 180.
                    val windowWidth = width.coerceIn(min(180f, areaWidth), areaWidth)
                    val topInset = if (expanded) 52f else 0f
                    val usableHeight = (areaHeight - topInset).coerceAtLeast(1f)
                    val windowHeight = height.coerceIn(min(180f, usableHeight), usableHeight)
                    val maxOffsetX = (areaWidth - windowWidth).coerceAtLeast(0f)
                    val maxOffsetY = (areaHeight - windowHeight).coerceAtLeast(0f)
                    // The top offset is floored at topInset, capped at maxOffsetY, so the window
                    // stays below the top controls while they are shown unless the area is too
                    // short.
                    Box(
                        Modifier
                            .offset(
                                offsetX.coerceIn(0f, maxOffsetX).dp,
                                offsetY.coerceIn(topInset.coerceAtMost(maxOffsetY), maxOffsetY).dp,
                            )
                            .width(windowWidth.dp)
                            .height(windowHeight.dp)
                            .testTag("camera-prompt-window")
                            .onGloballyPositioned { windowBounds = it.boundsInRoot() },
                    ) {
                        // Callbacks here: a style change updates both the shared style and this
                        // controller's speed; one callback only posts a message telling the user
                        // to finish the take before editing the script; the pause toggle is
                        // ignored unless recording.
                        FloatingOverlayContent(
                            displayed,
                            style,
                            {
                                PrompterRuntime.updateStyle(it)
                                controller.updateUniformSpeed(it.scrollSpeedCharsPerSecond)
                            },
                            {},
                            { message = "修改文稿请先结束拍摄并返回编辑" },
                            { controller.toggleSessionMode() },
                            {},
                            controller::backOne,
                            controller::locateCurrent,
                            { if (recording) controller.togglePaused() },
                            controller::manualAnchor,
                            { dx, dy ->
                                offsetX = (offsetX.coerceIn(0f, maxOffsetX) + dx / density).coerceIn(0f, maxOffsetX)
                                offsetY = (offsetY.coerceIn(0f, maxOffsetY) + dy / density).coerceIn(0f, maxOffsetY)
                            },
                            { dw, dh ->
                                width = (width.coerceAtMost(areaWidth) + dw / density).coerceIn(
                                    min(180f, areaWidth),
                                    areaWidth - offsetX.coerceIn(0f, maxOffsetX),
                                )
                                height = (height + dh / density).coerceIn(
                                    min(180f, usableHeight),
                                    areaHeight - offsetY.coerceIn(topInset.coerceAtMost(maxOffsetY), maxOffsetY),
                                )
                            },
                            Modifier,
                            controller::recordFirstRenderFrame,
                            false,
                            false,
                            expanded,
                            { expanded = it },
                        )
                    }
                }
                if (expanded) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The status line stays hidden only when there is no error, nothing is
                        // pending or saved, permissions are granted and the camera is ready;
                        // otherwise it shows the controller error, then the camera error, then
                        // message.
                        val idle = state.errorMessage == null && cameraError == null && !busy &&
                            savedUri == null && permitted && ready
                        if (!idle) {
                            Text(
                                state.errorMessage ?: cameraError ?: message,
                                color = Color.White,
                                fontSize = 12.sp,
                            )
                        }
                        if (!permitted) {
                            TextButton(onClick = { permissions.launch(requiredPermissions()) }) {
                                Text("允许权限")
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().height(88.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                IconButton(
                                    onClick = { openSavedVideo() },
                                    modifier =
                                        Modifier.semantics {
                                            contentDescription = "查看视频"
                                        },
                                    enabled = savedUri != null && !recording && !busy,
                                ) {
                                    PromptGlyph(
                                        "►",
                                        if (savedUri != null && !recording && !busy)
                                            Color.White else Color.Gray,
                                    )
                                }
                            }
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The button stays enabled while recording so the take can be
                                // stopped; starting a take also requires the controller phase to
                                // be READY.
                                IconButton(
                                    onClick = {
                                        if (recording) endRecording() else beginRecording()
                                    },
                                    enabled = !busy && ready && (recording || state.phase == Phase.READY),
                                    modifier =
                                        Modifier
                                            .size(76.dp)
                                            .testTag("camera-record")
                                            .semantics {
                                                contentDescription =
                                                    if (busy) "正在保存"
                                                    else if (recording) "结束录像"
                                                    else "开始录像"
                                            }
                                            .border(
                                                3.dp,
                                                Color.White.copy(alpha = if (!busy && ready) 1f else 0.4f),
                                                CircleShape,
                                            ),
                                ) {
                                    // While busy the button shows a spinner; otherwise the red
                                    // circle becomes a smaller rounded square during recording.
                                    if (busy) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(32.dp),
                                            color = Color.White,
                                            strokeWidth = 2.dp,
                                        )
                                    } else {
                                        Box(
                                            Modifier.size(if (recording) 28.dp else 60.dp)
                                                .background(
                                                    Color(0xFFE84E59),
                                                    if (recording)
                                                        RoundedCornerShape(6.dp)
                                                    else CircleShape,
                                                )
                                        )
                                    }
                                }
                            }
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Camera flip to the right of record
                                IconButton(
                                    onClick = { switchCamera(!front, videoSettings) },
                                    enabled = ready && !recording && !busy,
                                    modifier =
                                        Modifier
                                            .testTag("camera-flip")
                                            .semantics { contentDescription = "翻转相机" },
                                ) {
                                    PromptGlyph(
                                        "flip",
                                        if (ready && !recording && !busy)
                                            Color.White else Color.Gray,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Text button with a fixed minimum width of 44 dp; its label turns gray when disabled, so the
     * enabled state is visible as well as enforced.
     */
    @Composable
    private fun cameraSetting(
        enabled: Boolean,
        label: String,
        description: String,
        tag: String,
        onClick: () -> Unit,
    ) {
        TextButton(
            onClick = onClick,
            modifier =
                Modifier.widthIn(min = 44.dp).testTag(tag)
                    .semantics { contentDescription = description },
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 6.dp),
        ) {
            Text(
                label,
                color = if (enabled) Color.White else Color.Gray,
                fontSize = 12.sp,
            )
        }
    }

    /**
     * Changing the format reopens the camera with the same facing and the new settings.
     */
    private fun applyVideoSettings(next: CameraVideoSettings) {
        switchCamera(front, next)
    }

    /**
     * Reopens the camera with the requested facing and settings. If that fails, it reopens with
     * the previous facing and settings and explains that the combination is unavailable; if that
     * also fails, it asks the user to leave and come back. It does nothing without a camera, while
     * recording, or while busy.
     */
    private fun switchCamera(
        frontFacing: Boolean,
        next: CameraVideoSettings,
    ) {
        val handle = camera ?: return
        if (recording || busy) return
        val previousSettings = videoSettings
        val previousFacing = front
        // Cancelling the earlier open ensures only the newest request changes ready, front and
        // cameraError.
        opening?.cancel()
        opening =
            work.launch {
                busy = true
                ready = false
                cameraError = null
                try {
                    handle.open(frontFacing, next)
                    front = frontFacing
                    ready = true
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    try {
                        handle.open(previousFacing, previousSettings)
                        ready = true
                        cameraError = "此组合不可用，已恢复原拍摄设置"
                    } catch (_: Throwable) {
                        cameraError = "相机恢复失败，请返回后重新进入拍摄"
                    }
                } finally {
                    busy = false
                }
            }
    }

    /**
     * Sets busy before launching, so a second tap is ignored. Inside the coroutine the order is:
     * create the folder, create the microphone, start audio, start video, then start the
     * controller. Any failure undoes these steps and leaves the preview running.
     */
    private fun beginRecording() {
        if (busy || recording || !ready) return
        val handle = camera ?: return
        busy = true
        cameraError = null
        work.launch {
            val folder = File(filesDir, "recordings/${UUID.randomUUID()}").apply { mkdirs() }
            recordingFolder = folder
            // Assigned before controller.start, because the controller's audio source factory
            // reads microphone.
            val audio = RecordingAudio(File(folder, "microphone.pcm")).also { microphone = it }
            try {
                try {
                    audio.start()
                    handle.start(File(folder, "video.mp4"))
                    // A false result throws IllegalStateException with this message, which the
                    // catch below shows as cameraError.
                    check(controller.start(true)) { "提词尚未准备好" }
                    recording = true
                    elapsed = 0
                    message = "正在录像 · 原声收录中"
                    recordingMonitor?.cancel()
                    // Counts the elapsed time and ends the take on an audio or render failure.
                    recordingMonitor =
                        work.launch { watchRecording(this@CameraPromptActivity, audio, handle) }
                } catch (error: Throwable) {
                    runCatching { handle.stopVideo() }
                    audio.stop()
                    microphone = null
                    cameraError = error.message ?: "无法开始录像"
                    controller.stop()
                    controller.prepare()
                    runCatching { handle.resumePreview() }
                }
            } finally {
                busy = false
                if (recording && !visible) endRecording()
                if (visible && camera == null) {
                    textureView?.takeIf { it.isAvailable }?.let(::openPreview)
                }
            }
        }
    }

    /**
     * Clears recording and cancels the monitor before stopping, so the monitor cannot also end
     * this take. The video origin time is read before the video stops, and a failure from
     * stopVideo is captured and handed to the save step instead of being thrown.
     */
    internal fun endRecording(afterSave: () -> Unit = {}) {
        if (!recording || busy) return
        busy = true
        recording = false
        recordingMonitor?.cancel()
        recordingMonitor = null
        val handle = camera
        val audio = microphone ?: return
        val folder = checkNotNull(recordingFolder)
        // Falls back to 0 when the camera has already been closed.
        val videoOriginNanos = handle?.videoOriginNanos ?: 0L
        controller.stop()
        val videoStopFailure = runCatching { handle?.stopVideo() }.exceptionOrNull()
        // saveRecording stops the audio, assembles and publishes the take, restores the preview
        // and clears busy; afterSave runs after that, whether or not saving succeeded.
        work.launch { saveRecording(audio, videoStopFailure, folder, handle, afterSave, videoOriginNanos) }
    }

    /**
     * Ignored while busy; while recording, the activity finishes only from the afterSave callback,
     * once saving has completed.
     */
    internal fun leave() {
        if (busy) return
        if (recording) endRecording { finish() } else finish()
    }

    /**
     * Does nothing when not visible or when a camera already exists. The camera is assigned before
     * the open starts, so repeated calls from onResume or the surface listener return early.
     */
    internal fun openPreview(view: TextureView) {
        if (!visible || camera != null) return
        val created = PromptCamera(
            this,
            view,
            { aspect ->
                previewAspect = aspect
            },
            { capabilities, settings ->
                videoCapabilities = capabilities
                videoSettings = settings
                settings.save(this)
            },
        )
        created.updateOrientation(deviceOrientation)
        camera = created
        opening =
            work.launch {
                busy = true
                try {
                    created.open(front, videoSettings)
                    ready = true
                    message = "台词仅供查看，不会录入视频"
                } catch (error: Exception) {
                    if (error !is CancellationException) {
                        cameraError = error.message ?: "相机启动失败"
                    }
                } finally {
                    busy = false
                }
            }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        orientationListener.enable()
        // Reopens the camera only when the surface is already available, permissions are granted
        // and nothing is in flight.
        textureView?.takeIf { it.isAvailable && permitted && !busy }?.let(::openPreview)
    }

    override fun onStop() {
        Log.i("CameraPrompt", "onStop recording=$recording busy=$busy")
        visible = false
        orientationListener.disable()
        // The take is ended before the camera is closed, because endRecording reads camera to stop
        // the video and to get its origin time.
        if (recording) endRecording()
        opening?.cancel()
        camera?.close()
        camera = null
        ready = false
        super.onStop()
    }

    override fun onDestroy() {
        camera?.close()
        camera = null
        controller.close()
        // While a save is in progress the scope is left running, so saveRecording can finish
        // writing; it cancels the scope itself once done.
        if (!busy) work.cancel()
        super.onDestroy()
    }

    /**
     * Grants the viewer read access to the URI; if no activity can handle it, a message tells the
     * user to look in the system gallery.
     */
    private fun openSavedVideo() {
        val uri = savedUri
        if (uri != null) {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "video/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (_: Throwable) {
                message = "请在系统相册查看视频"
            }
        }
    }
}

/**
 * Shared composable passed as the content of the back IconButton.
 */
private val backIcon: @Composable () -> Unit = {
    PromptGlyph("back", Color.White)
}

private val allowCameraAndMicLabel: @Composable RowScope.() -> Unit = {
    Text("允许相机与麦克风")
}
