/*
 * Holds one process-wide teleprompter session: initialize builds the preferences, ASR mode
 * preference, model loader and session controller once, applies the saved scroll speed and starts
 * preparing. The other methods work on that controller and the floating service, so apart from
 * requestHome and updateStyle they need initialize to have run first. Editing is a round trip:
 * requestEdit stores the script and reading position, hides the overlay and opens MainActivity;
 * then saveEditedDraft resumes at that position, or cancelEditing ends the session. homeRequest is
 * a counter that collectors watch for navigation home.
 */
package com.evneza.teleprompter

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.evneza.teleprompter.speech.AudioRecordFrameSource
import com.evneza.teleprompter.speech.SherpaStreamingRecognizerFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PrompterRuntime {
    private const val ASR_PREFERENCES = "asr_mode_preferences"
    /**
     * Makes initialize run once; every later call, from any thread, returns at once.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * A counter because StateFlow drops equal values: each request moves it, e.g. 0 to 1 to 2, so
     * every request emits.
     */
    private val _homeRequest = MutableStateFlow(0L)
    val homeRequest: StateFlow<Long> = _homeRequest.asStateFlow()

    lateinit var controller: PromptSessionController
        private set

    lateinit var preferences: FloatingPreferences
        private set
    private lateinit var appContext: Context

    private val _style = MutableStateFlow(PromptStyleState.DEFAULT)
    val style: StateFlow<PromptStyleState> = _style.asStateFlow()

    var editingDraft: String = DEFAULT_SCRIPT
        private set
    // Position to resume at once the edited script is saved.
    private var editingResumeSegment: Int = 0
    private var editingResumeCharacters: Int = 0

    fun requestHome() {
        _homeRequest.value += 1L
    }

    fun initialize(context: Context) {
        // Only the first caller flips false to true; a concurrent second caller returns even if
        // the first has not finished wiring.
        if (!initialized.compareAndSet(false, true)) return
        appContext = context.applicationContext
        preferences = floatingPreferences(appContext)
        _style.value = preferences.loadStyle()

        val asrPreferences = appContext.getSharedPreferences(ASR_PREFERENCES, Context.MODE_PRIVATE)
        val modePreference = SharedPreferencesAsrModePreference(asrPreferences)
        val modelLoader = PromptModelLoader(
            entitlementProvider = ValidationEntitlementProvider,
            recognizerFactory = SherpaStreamingRecognizerFactory(appContext.assets, SystemClock::elapsedRealtimeNanos)
        )
        // Starts with the selected library script, or DEFAULT_SCRIPT when none is selected.
        // onModePrepared saves a loaded mode so the next initialize reads it back. A new
        // diagnostics recorder is built per session, and its thermal status is read only when that
        // lambda is called.
        controller = PromptSessionController(
            initialScript = ScriptLibrary(appContext).selected()?.text ?: DEFAULT_SCRIPT,
            initialMode = modePreference.read(),
            audioSourceFactory = {
                AudioRecordFrameSource()
            },
            modelLoader = modelLoader,
            onModePrepared = modePreference::saveLoadedMode,
            diagnosticsRecorderFactory = { script, startedAt, profile ->
                DiagnosticsRecorder(
                    asrMode = profile.mode.name,
                    modelId = profile.modelId,
                    modelVersion = profile.modelVersion,
                    deviceBuildFingerprint = Build.FINGERPRINT,
                    script = script,
                    startedAtNanos = startedAt,
                    thermalStatus = {
                        val powerManager = checkNotNull(appContext.getSystemService(PowerManager::class.java))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // currentThermalStatus exists only from API 29 (Q); older devices
                            // report "unavailable".
                            powerManager.currentThermalStatus.toString()
                        } else {
                            "unavailable"
                        }
                    }
                )
            },
            diagnosticsOutputDirectory = appContext.filesDir,
            clockNanos = SystemClock::elapsedRealtimeNanos
        )
        // Applied before prepare() so the first session already uses the saved speed.
        controller.updateUniformSpeed(_style.value.scrollSpeedCharsPerSecond)
        controller.prepare()
    }

    /**
     * Only STOPPED or ERROR trigger prepare(); a session loading, ready, running or paused is left
     * alone, so repeated calls do not restart it.
     */
    fun prepareForUiIfNeeded() {
        when (controller.state.value.phase) {
            Phase.LOADING, Phase.READY, Phase.RUNNING, Phase.PAUSED -> Unit
            Phase.STOPPED, Phase.ERROR -> controller.prepare()
        }
    }

    fun updateStyle(style: PromptStyleState) {
        _style.value = style
        // Style can change before initialize(), when the preferences and the controller do not
        // exist yet.
        if (::preferences.isInitialized) preferences.saveStyle(style)
        if (::controller.isInitialized) {
            controller.updateUniformSpeed(style.scrollSpeedCharsPerSecond)
        }
    }

    /**
     * The service is stopped, then the controller, then prepare() readies the next run before the
     * home request is emitted.
     */
    fun closeFloatingSession() {
        FloatingPrompterService.stopSession()
        controller.stop()
        controller.prepare()
        requestHome()
    }

    /**
     * Script and position are read before controller.stop() so they record where reading was.
     */
    fun requestEdit() {
        editingDraft = controller.currentScript
        editingResumeSegment = controller.state.value.currentSegment
        editingResumeCharacters = controller.state.value.currentSegmentReadCharacters
        FloatingPrompterService.hideOverlay()
        controller.stop()
        appContext.startActivity(
            Intent(appContext, MainActivity::class.java).apply {
                action = MainActivity.ACTION_EDIT_FLOATING
                // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
                // drops any existing task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
    }

    fun saveEditedDraft(draft: String) {
        // A blank draft throws before any state changes.
        require(draft.isNotBlank()) { "Script must not be blank" }
        editingDraft = draft
        // Resumes at the segment and character offset captured by requestEdit.
        controller.replaceScript(draft, editingResumeSegment, editingResumeCharacters)
        controller.startFloatingWhenReady()
        FloatingPrompterService.showOverlay()
    }

    /**
     * Leaves editingDraft as it was and ends the floating session.
     */
    fun cancelEditing() {
        FloatingPrompterService.stopSession()
        controller.prepare()
        requestHome()
    }
}

/**
 * Fallback script when the library has no selected entry, also the initial editingDraft.
 */
private const val DEFAULT_SCRIPT =
    "大家好，今天我们来验证一款真正跟着人说话走的手机提词器。\n" +
        "它不会根据固定速度猜测你的进度，而是先听清楚，再决定是否移动。\n" +
        "当你放慢语速时，文字应该稳稳停在眼前。\n" +
        "当你加快语速时，当前句应该及时跟上，但不能突然跳过关键内容。\n" +
        "如果只是短暂停顿，提词器必须保持原位，不能自顾自往下滚。\n" +
        "如果说错一个词，或者临时加一句口头语，它也不应该立刻失去位置。\n" +
        "只有连续证据足够可靠时，界面才会切换到下一句。\n" +
        "一旦确实跟丢，用户还可以直接点击任意一句，马上恢复跟随。\n" +
        "这次验证重点记录识别、匹配和界面滚动各阶段的实际延迟。\n" +
        "最终目标，是让口播者把注意力放在表达上，而不是不断迁就提词器。"
