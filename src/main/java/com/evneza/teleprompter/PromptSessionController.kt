/*
 * Runs one teleprompter session. It loads a speech recognizer and builds an alignment over the
 * script in the background, then either follows the speaker's voice or scrolls at a fixed speed,
 * and publishes everything through one StateFlow of PromptUiState. Public calls and the
 * audio-pipeline callbacks share mutable fields guarded by this controller's monitor. Each
 * preparation job captures a generation number, so a superseded load drops its result and closes
 * any recognizer it created. A successful preparation moves the phase from LOADING to READY,
 * start() moves it to RUNNING, and togglePaused() switches between RUNNING and PAUSED; stop() and
 * pipeline errors end in STOPPED or ERROR, and the script and model mode can only change in
 * LOADING, READY, STOPPED or ERROR.
 */
package com.evneza.teleprompter

import android.os.SystemClock
import com.evneza.teleprompter.alignment.AlignmentDecision
import com.evneza.teleprompter.alignment.RecognitionObservation
import com.evneza.teleprompter.alignment.TrackingState
import com.evneza.teleprompter.speech.AsrMode
import com.evneza.teleprompter.speech.AudioFrameSource
import com.evneza.teleprompter.speech.PcmFrame
import com.evneza.teleprompter.speech.SherpaModelCatalog
import com.evneza.teleprompter.speech.SherpaModelProfile
import com.evneza.teleprompter.speech.SpeechActivity
import com.evneza.teleprompter.speech.SpeechUpdate
import com.evneza.teleprompter.speech.StreamingRecognizer
import com.evneza.teleprompter.speech.VoicePipeline
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * At least one of modelLoader and recognizerFactory must be supplied, and the loader wins when
 * both are. The default prepareDispatcher has a parallelism of 1, so coroutines launched on the
 * internal scope run one at a time. clockNanos is the single time source for anchors, recognizer
 * resets and diagnostics timestamps.
 */
class PromptSessionController(
    initialScript: String,
    initialMode: AsrMode = AsrMode.AI_FOLLOW,
    private val alignmentFactory: (String) -> PromptAlignmentSession = ::DefaultPromptAlignmentSession,
    private val recognizerFactory: (() -> StreamingRecognizer)? = null,
    private val audioSourceFactory: () -> AudioFrameSource,
    private val modelLoader: PromptModelLoader? = null,
    private val onModePrepared: (AsrMode) -> Unit = {},
    private val diagnosticsRecorderFactory: (
        alignmentScript: String,
        scriptLoadedAtNanos: Long,
        modelProfile: SherpaModelProfile,
    ) -> DiagnosticsRecorder? = { _, _, _ -> null },
    private val diagnosticsOutputDirectory: File? = null,
    private val prepareDispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
    private val pipelineDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clockNanos: () -> Long = SystemClock::elapsedRealtimeNanos,
) : AutoCloseable {
    init {
        require(modelLoader != null || recognizerFactory != null) { "A modelLoader or recognizerFactory is required" }
    }

    // SupervisorJob keeps one failing child, such as a preparation or a diagnostics refresh, from
    // cancelling the whole scope; only close() cancels it.
    private val scope = CoroutineScope(SupervisorJob() + prepareDispatcher)
    // Set once by close(); compareAndSet there makes a second close() a no-op, and the public
    // entry points check it before doing any work.
    private val closed = AtomicBoolean(false)
    // True while a delayed diagnostics refresh is pending, so bursts of events collapse into one
    // snapshot update.
    private val diagnosticsRefreshScheduled = AtomicBoolean(false)
    private val mutableState = MutableStateFlow(
        PromptUiState(
            selectedMode = initialMode,
        ),
    )
    val state: StateFlow<PromptUiState> = mutableState.asStateFlow()

    // The script that every later preparation builds its alignment from; only replaceScript()
    // changes it.
    private var requestedScript: String = initialScript
    private var requestedMode: AsrMode = initialMode
    // Always set or cleared together with recognizer; its mode is compared with requestedMode to
    // decide whether the loaded recognizer can be reused.
    private var loadedProfile: SherpaModelProfile? = null
    private var recognizer: StreamingRecognizer? = null
    private var alignment: PromptAlignmentSession? = null
    private var pipeline: VoicePipeline? = null
    private var diagnosticsRecorder: DiagnosticsRecorder? = null
    // The in-flight preparation job; loadingMode and loadingScript describe what it is loading so
    // that an identical repeated request can be left running.
    private var preparation: Job? = null
    private var autoStartJob: Job? = null
    private var loadingMode: AsrMode? = null
    private var loadingScript: String? = null
    // Incremented by every scheduled preparation and by stop(); a job whose captured value no
    // longer matches discards its result.
    private var preparationGeneration = 0L
    // -1 means no resume is pending; applyPendingResume() consumes the pair after the next
    // successful preparation.
    private var pendingResumeSegment = -1
    private var pendingResumeCharacters = 0
    // Last voice-activity flag reported by the pipeline; it is used to detect voiced-to-silent
    // transitions and to mark observations as voiced.
    private var latestVoiceActive = false
    private var firstRenderedDecisionId = 0L
    private var firstRenderedAtNanos: Long? = null
    private var uniformDriver: UniformScrollDriver? = null
    // Characters per second for uniform scrolling, always kept within 1 to 12 by
    // updateUniformSpeed().
    private var uniformSpeedCharsPerSecond = 5f

    val currentScript: String
        get() = requestedScript

    // Rebuilds the alignment from scratch; if the same mode and script are already loading, the
    // running load is kept rather than restarted.
    fun prepare() = synchronized(this) {
        schedulePreparation(requestedScript, preserveAlignment = false)
    }

    // Allowed only before prompting starts and only with a non-blank script. The resume position
    // is stored and applied once the new alignment is ready; a negative resumeCharacters such as
    // -3 is stored as 0.
    fun replaceScript(
        script: String,
        resumeSegmentIndex: Int = -1,
        resumeCharacters: Int = 0,
    ) = synchronized(this) {
        check(!closed.get()) { "PromptSessionController is closed" }
        check(mutableState.value.phase in MODE_SELECTION_PHASES) {
            "Script can only be replaced before prompting starts"
        }
        require(script.isNotBlank()) { "Script must not be blank" }
        requestedScript = script
        pendingResumeSegment = resumeSegmentIndex
        pendingResumeCharacters = resumeCharacters.coerceAtLeast(0)
        schedulePreparation(script, preserveAlignment = false)
    }

    @Synchronized
    fun selectMode(mode: AsrMode): Boolean {
        check(!closed.get()) { "PromptSessionController is closed" }
        if (mutableState.value.phase !in MODE_SELECTION_PHASES) return false
        requestedMode = mode
        mutableState.update {
            it.copy(
                sessionMode = PromptSessionMode.AI_FOLLOW,
            )
        }
        schedulePreparation(requestedScript, preserveAlignment = true)
        return true
    }

    @Synchronized
    fun selectSessionMode(mode: PromptSessionMode): Boolean {
        if (mutableState.value.phase !in MODE_SELECTION_PHASES) return false
        mutableState.update { it.copy(sessionMode = mode, isScriptFinished = false) }
        return true
    }

    // From STOPPED or ERROR, re-prepares while keeping the current alignment and position.
    // restartFromBeginning() differs only in discarding the alignment, which resets the position
    // to segment 0.
    fun returnToSetup() {
        synchronized(this) {
            check(!closed.get()) { "PromptSessionController is closed" }
            if (mutableState.value.phase !in setOf(Phase.STOPPED, Phase.ERROR)) return
            schedulePreparation(requestedScript, preserveAlignment = true)
        }
    }

    fun restartFromBeginning() {
        synchronized(this) {
            check(!closed.get()) { "PromptSessionController is closed" }
            if (mutableState.value.phase !in setOf(Phase.STOPPED, Phase.ERROR)) return
            schedulePreparation(requestedScript, preserveAlignment = false)
        }
    }

    @Synchronized
    fun start(hasMicrophonePermission: Boolean): Boolean {
        check(!closed.get()) { "PromptSessionController is closed" }
        if (mutableState.value.phase != Phase.READY) return false
        if (mutableState.value.sessionMode == PromptSessionMode.UNIFORM) {
            if (mutableState.value.segments.isEmpty()) return false
            mutableState.update {
                it.copy(phase = Phase.RUNNING, isScriptFinished = false)
            }
            startUniformDriver(mutableState.value.currentSegment, mutableState.value.currentSegmentReadCharacters)
            return true
        }
        if (!hasMicrophonePermission) return false
        val preparedRecognizer = recognizer ?: return false
        val preparedAlignment = alignment ?: return false
        val profile = loadedProfile ?: return false
        if (preparedAlignment.segments.isEmpty()) return false
        val startedAtNanos = clockNanos()
        diagnosticsRecorder = diagnosticsRecorderFactory(requestedScript, startedAtNanos, profile)
        diagnosticsRecorder?.recordStateTransition(Phase.RUNNING.name)
        preparedRecognizer.reset(startedAtNanos)
        val audioSource = audioSourceFactory()
        val newPipeline = VoicePipeline(
            source = audioSource,
            recognizer = preparedRecognizer,
            onUpdate = ::onSpeechUpdate,
            onActivity = ::onSpeechActivity,
            onFrameDropped = ::onFrameDropped,
            onError = ::onPipelineError,
            dispatcher = pipelineDispatcher,
        )
        newPipeline.start()
        pipeline = newPipeline
        mutableState.update {
            it.copy(
                phase = Phase.RUNNING,
                trackingState = TrackingState.UNCERTAIN,
                voiceDetected = false,
                latestRecognition = "",
                errorMessage = null,
                isScriptFinished = false,
            )
        }
        return true
    }

    // Restarts audio capture on the already-loaded recognizer without creating a new diagnostics
    // recorder. It returns false if a pipeline already exists, so two captures never feed the same
    // recognizer.
    private fun startVoiceCaptureAfterUniform(nowNanos: Long): Boolean {
        val preparedRecognizer = recognizer ?: return false
        if (pipeline != null) return false
        preparedRecognizer.reset(nowNanos)
        val audioSource = audioSourceFactory()
        val newPipeline = VoicePipeline(
            source = audioSource,
            recognizer = preparedRecognizer,
            onUpdate = ::onSpeechUpdate,
            onActivity = ::onSpeechActivity,
            onFrameDropped = ::onFrameDropped,
            onError = ::onPipelineError,
            dispatcher = pipelineDispatcher,
        )
        newPipeline.start()
        pipeline = newPipeline
        return true
    }

    @Synchronized
    fun toggleSessionMode() {
        if (mutableState.value.phase !in setOf(Phase.RUNNING, Phase.PAUSED)) return
        when (mutableState.value.sessionMode) {
            PromptSessionMode.AI_FOLLOW -> switchToUniform()
            PromptSessionMode.UNIFORM -> switchToAiFollow()
        }
    }

    // Polls the phase every 50 ms on the controller scope and starts as if microphone permission
    // were granted once READY is reached. It gives up on ERROR or STOPPED, and a second call
    // cancels the earlier poll.
    fun startFloatingWhenReady() {
        autoStartJob?.cancel()
        autoStartJob = scope.launch {
            while (true) {
                when (mutableState.value.phase) {
                    Phase.READY -> {
                        start(hasMicrophonePermission = true)
                        return@launch
                    }
                    Phase.ERROR, Phase.STOPPED -> return@launch
                    else -> delay(50)
                }
            }
        }
    }

    @Synchronized
    fun updateUniformSpeed(speedCharsPerSecond: Float) {
        // For example, 20 becomes 12 and 0.5 becomes 1; a running driver picks up the new speed
        // immediately.
        uniformSpeedCharsPerSecond = speedCharsPerSecond.coerceIn(1f, 12f)
        uniformDriver?.updateSpeed(uniformSpeedCharsPerSecond)
    }

    @Synchronized
    private fun switchToUniform() {
        uniformDriver?.stop()
        uniformDriver = null
        pipeline?.stopCapture(closeRecognizer = false)
        pipeline = null
        val segment = mutableState.value.currentSegment
        val read = mutableState.value.currentSegmentReadCharacters
        mutableState.update {
            it.copy(
                sessionMode = PromptSessionMode.UNIFORM,
                trackingState = TrackingState.TRACKING,
                voiceDetected = false,
                latestRecognition = "",
                uniformReadPosition = read.toFloat(),
                isScriptFinished = false,
            )
        }
        if (mutableState.value.phase == Phase.RUNNING) startUniformDriver(segment, read)
    }

    @Synchronized
    private fun switchToAiFollow() {
        uniformDriver?.stop()
        uniformDriver = null
        alignment?.manualAnchor(mutableState.value.currentSegment, clockNanos())
        mutableState.update {
            it.copy(
                sessionMode = PromptSessionMode.AI_FOLLOW,
                trackingState = TrackingState.UNCERTAIN,
                isScriptFinished = false,
            )
        }
        if (mutableState.value.phase == Phase.RUNNING) {
            val anchorNanos = clockNanos()
            alignment?.manualAnchor(mutableState.value.currentSegment, anchorNanos)
            startVoiceCaptureAfterUniform(anchorNanos)
        }
    }

    // Replaces any running driver. The progress callback only writes while RUNNING in UNIFORM
    // mode, so a late tick after a pause or mode switch is dropped. The finish callback pauses the
    // session and marks the script finished. The starting fraction is the sub-character part of
    // uniformReadPosition: a position of 12.4 with character 12 gives 0.4, while a position of 3.0
    // with character 5 gives -2, which is clamped to 0.
    private fun startUniformDriver(segment: Int, character: Int) {
        uniformDriver?.stop()
        val segments = mutableState.value.segments
        if (segments.isEmpty()) return
        val driver = UniformScrollDriver(scope, segments, clockNanos, { progress ->
            mutableState.update { state ->
                if (state.phase == Phase.RUNNING && state.sessionMode == PromptSessionMode.UNIFORM) {
                    state.copy(
                        currentSegment = progress.segmentIndex.coerceIn(segments.indices),
                        currentSegmentReadCharacters = progress.readCharacters,
                        trackingState = TrackingState.TRACKING,
                        uniformReadPosition = (progress.readCharacters + progress.fraction).toFloat(),
                    )
                } else {
                    state
                }
            }
        }, {
            // The check covers a driver that finishes after the session has already switched back
            // to AI_FOLLOW.
            mutableState.update {
                if (it.sessionMode == PromptSessionMode.UNIFORM) it.copy(phase = Phase.PAUSED, isScriptFinished = true) else it
            }
        })
        driver.start(
            uniformSpeedCharsPerSecond,
            UniformProgress(
                segment,
                character,
                fraction = ((mutableState.value.uniformReadPosition - character).toDouble()).coerceIn(0.0, 0.999999999),
            ),
        )
        uniformDriver = driver
    }

    // If the script was finished, it first jumps back to segment 0; manualAnchor clears
    // isScriptFinished, and because the phase is still PAUSED at that point the driver is not
    // started twice. Any phase other than RUNNING or PAUSED returns before the state changes.
    @Synchronized
    fun togglePaused() {
        if (mutableState.value.isScriptFinished) manualAnchor(0)
        val nextPhase = when (mutableState.value.phase) {
            Phase.RUNNING -> Phase.PAUSED
            Phase.PAUSED -> Phase.RUNNING
            else -> return
        }
        mutableState.update { it.copy(phase = nextPhase) }
        // In voice mode, pausing leaves the pipeline running; onSpeechUpdate then only shows the
        // text without moving the alignment.
        if (nextPhase == Phase.PAUSED) {
            uniformDriver?.stop()
        } else if (nextPhase == Phase.RUNNING && mutableState.value.sessionMode == PromptSessionMode.UNIFORM) {
            startUniformDriver(mutableState.value.currentSegment, mutableState.value.currentSegmentReadCharacters)
        } else if (nextPhase == Phase.RUNNING && pipeline == null) {
            startVoiceCaptureAfterUniform(clockNanos())
        }
        diagnosticsRecorder?.recordStateTransition(nextPhase.name)
    }

    // At segment 0 this re-anchors on segment 0 instead of going negative.
    fun backOne() {
        manualAnchor((mutableState.value.currentSegment - 1).coerceAtLeast(0))
    }

    fun locateCurrent() {
        manualAnchor(mutableState.value.currentSegment)
    }

    @Synchronized
    fun manualAnchor(segmentIndex: Int) {
        val preparedAlignment = alignment ?: return
        if (segmentIndex !in preparedAlignment.segments.indices) return
        // Stopped first, so a tick of the old uniform driver cannot write its position over the jump.
        uniformDriver?.stop()
        applyDecision(
            decision = preparedAlignment.manualAnchor(segmentIndex, nowNanos = clockNanos()),
            latestRecognition = mutableState.value.latestRecognition,
        )
        mutableState.update { it.copy(uniformReadPosition = 0f, isScriptFinished = false) }
        if (mutableState.value.sessionMode == PromptSessionMode.UNIFORM && mutableState.value.phase == Phase.RUNNING) {
            startUniformDriver(segmentIndex, 0)
        }
    }

    // Not synchronized; MutableStateFlow.update applies the change atomically on its own.
    fun updateDiagnostics(snapshot: DiagnosticsSnapshot) {
        mutableState.update { it.copy(diagnostics = snapshot) }
    }

    @Synchronized
    fun recordFirstRenderFrame(decisionId: Long, frameAtNanos: Long) {
        if (decisionId != mutableState.value.targetDecisionId) return
        diagnosticsRecorder?.let { recorder ->
            try {
                recorder.recordFirstFrame(decisionId, frameAtNanos)
            } catch (_: IllegalArgumentException) {
                recorder.recordStateTransition("CLOCK_ORIGIN_ERROR")
                return
            }
        }
        firstRenderedDecisionId = decisionId
        firstRenderedAtNanos = frameAtNanos
        scheduleDiagnosticsRefresh()
    }

    @Synchronized
    fun stop() {
        if (mutableState.value.phase == Phase.STOPPED) return
        uniformDriver?.stop()
        uniformDriver = null
        autoStartJob?.cancel()
        autoStartJob = null
        preparationGeneration += 1
        preparation?.cancel()
        preparation = null
        loadingMode = null
        pipeline?.stopCapture(closeRecognizer = false)
        pipeline = null
        diagnosticsRecorder?.let { recorder ->
            recorder.recordStateTransition(Phase.STOPPED.name)
            refreshDiagnosticsSnapshot()
            diagnosticsOutputDirectory?.let { directory ->
                runCatching { recorder.writeLatest(directory, stoppedAtNanos = clockNanos()) }
            }
        }
        mutableState.update { it.copy(phase = Phase.STOPPED, voiceDetected = false) }
    }

    @Synchronized
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        stop()
        releaseActiveRecognition()
        scope.cancel()
    }

    @Synchronized
    private fun schedulePreparation(
        script: String,
        preserveAlignment: Boolean,
        allowLoadedRecognizer: Boolean = true,
    ) {
        check(!closed.get()) { "PromptSessionController is closed" }
        val mode = requestedMode
        val currentProfile = loadedProfile
        val reusableRecognizer = recognizer.takeIf {
            allowLoadedRecognizer && currentProfile?.mode == mode
        }
        // If the same mode is already loading the same script with nothing to reuse and no
        // alignment to keep, that load is left running and only LOADING is republished. This keeps
        // repeated prepare() calls from restarting a model load.
        if (allowLoadedRecognizer && reusableRecognizer == null && !preserveAlignment) {
            if (preparation?.isActive == true && loadingMode == mode && loadingScript == script) {
                mutableState.update {
                    it.copy(
                        phase = Phase.LOADING,
                        selectedMode = mode,
                        errorMessage = null,
                    )
                }
                return
            }
        }
        // This is set before the old job is cancelled, so the old job's generation check fails
        // even if it is already past its load.
        val generation = preparationGeneration + 1
        preparationGeneration = generation
        preparation?.cancel()
        preparation = null
        loadingMode = mode
        loadingScript = script
        if (reusableRecognizer == null) {
            releaseActiveRecognition()
        } else {
            // With a reused recognizer, only capture stops; start() resets the recognizer before
            // it is used again.
            pipeline?.stopCapture(closeRecognizer = false)
            pipeline = null
        }
        latestVoiceActive = false
        val preservedAlignment = if (preserveAlignment) alignment else null
        if (preservedAlignment != null) {
            // Clears the alignment's short-lived recognition evidence so stale partial matches do
            // not carry into the next run, while keeping its position.
            preservedAlignment.resetTransientEvidence()
        } else {
            alignment = null
        }
        mutableState.update {
            it.copy(
                phase = Phase.LOADING,
                selectedMode = mode,
                segments = if (preservedAlignment == null) emptyList() else it.segments,
                currentSegment = if (preservedAlignment == null) 0 else it.currentSegment,
                currentSegmentReadCharacters = if (preservedAlignment == null) 0 else it.currentSegmentReadCharacters,
                trackingState = TrackingState.UNCERTAIN,
                voiceDetected = false,
                latestRecognition = "",
                latestScore = 0.0,
                errorMessage = null,
                targetDecisionId = if (preservedAlignment == null) 0L else it.targetDecisionId,
                uniformReadPosition = if (preservedAlignment == null) 0f else it.uniformReadPosition,
                isScriptFinished = false,
            )
        }
        // Model loading and alignmentFactory run outside the lock, so public calls are not blocked
        // during a slow load. Results are committed only under the lock.
        preparation = scope.launch {
            val loadResult = if (reusableRecognizer != null && currentProfile != null) {
                ModelLoadResult.Ready(currentProfile, reusableRecognizer)
            } else {
                loadRequestedMode(mode)
            }
            val preparedAlignment = preservedAlignment ?: alignmentFactory(script)
            synchronized(this@PromptSessionController) {
                // A newer preparation or close() has superseded this one.
                if (closed.get() || generation != preparationGeneration) {
                    // A recognizer created by this superseded job would otherwise leak; a reused
                    // one still belongs to the controller and is not closed.
                    if (loadResult is ModelLoadResult.Ready && loadResult.recognizer !== reusableRecognizer) {
                        loadResult.recognizer.close()
                    }
                    return@launch
                }
                loadingMode = null
                // READY is published before the pending resume is applied, and onModePrepared runs
                // while the controller's lock is still held.
                if (loadResult is ModelLoadResult.Ready) {
                    recognizer = loadResult.recognizer
                    loadedProfile = loadResult.profile
                    alignment = preparedAlignment
                    mutableState.update {
                        it.copy(
                            phase = Phase.READY,
                            segments = preparedAlignment.segments,
                        )
                    }
                    applyPendingResume(preparedAlignment)
                    onModePrepared(mode)
                } else {
                    // The state carries a fixed user-facing message; the failure inside loadResult
                    // is not exposed through it.
                    mutableState.update {
                        it.copy(
                            phase = Phase.ERROR,
                            errorMessage = AI_FOLLOW_MODEL_LOAD_ERROR,
                        )
                    }
                }
            }
        }
    }

    // The pending values are cleared even when the segment index is invalid, so a bad resume is
    // dropped rather than retried. For example, segment 3 with 40 characters, where segment 3 has
    // length 25, is applied as 25 characters. The anchor's decision is not passed through
    // applyDecision, so targetDecisionId keeps its value.
    private fun applyPendingResume(preparedAlignment: PromptAlignmentSession) {
        val segment = pendingResumeSegment
        val character = pendingResumeCharacters
        pendingResumeSegment = -1
        pendingResumeCharacters = 0
        if (segment !in preparedAlignment.segments.indices) return
        val now = clockNanos()
        preparedAlignment.manualAnchor(segment, now)
        val clamped = character.coerceAtMost(preparedAlignment.segments[segment].length)
        mutableState.value = mutableState.value.copy(
            currentSegment = segment,
            currentSegmentReadCharacters = clamped,
            trackingState = TrackingState.TRACKING,
        )
    }

    // The loader, when present, decides the result on its own. The factory path pairs the catalog
    // profile for the mode with a new recognizer, and any Throwable from either step becomes a
    // Failed result.
    private suspend fun loadRequestedMode(mode: AsrMode): ModelLoadResult {
        modelLoader?.let { return it.load(mode, 0L) }
        val factory = recognizerFactory ?: return ModelLoadResult.Failed(
            mode,
            IllegalStateException("No recognizer factory is configured"),
        )
        return try {
            ModelLoadResult.Ready(SherpaModelCatalog.profile(mode), factory())
        } catch (error: Throwable) {
            ModelLoadResult.Failed(mode, error)
        }
    }

    // Fields are cleared before anything is closed. The pipeline is closed when one exists;
    // otherwise the recognizer is closed directly.
    private fun releaseActiveRecognition() {
        val activePipeline = pipeline
        val activeRecognizer = recognizer
        pipeline = null
        recognizer = null
        loadedProfile = null
        if (activePipeline != null) {
            activePipeline.close()
        } else {
            activeRecognizer?.close()
        }
    }

    // Pipeline callback, ignored outside AI_FOLLOW. Only a change of voice activity updates the
    // state, and only a voiced-to-silent change while RUNNING asks the alignment for a silence
    // decision, timestamped at the frame's first sample. For example, a silent frame after voiced
    // ones triggers onConfirmedSilence once, and further silent frames do not.
    private fun onSpeechActivity(activity: SpeechActivity, frame: PcmFrame) {
        if (mutableState.value.sessionMode != PromptSessionMode.AI_FOLLOW) return
        val activityChanged = latestVoiceActive != activity.voiceActive
        if (activityChanged) {
            latestVoiceActive = activity.voiceActive
            mutableState.update { it.copy(voiceDetected = activity.voiceActive) }
        }
        if (!activity.voiceActive && activityChanged && mutableState.value.phase == Phase.RUNNING) {
            val decision = synchronized(this) {
                alignment?.onConfirmedSilence(nowNanos = frame.firstSampleAtNanos)
            }
            if (decision != null) {
                applyDecision(decision = decision, latestRecognition = mutableState.value.latestRecognition)
            }
        }
    }

    // While PAUSED, the recognized text is shown but the alignment is not fed. The observation
    // counts as voiced if voice activity is active or the text is non-blank. The alignment runs
    // under the lock, and applyDecision receives the emit and decision times used for latency
    // measurement.
    private fun onSpeechUpdate(update: SpeechUpdate) {
        if (mutableState.value.phase == Phase.PAUSED) {
            mutableState.update { it.copy(latestRecognition = update.text) }
            return
        }
        if (mutableState.value.phase != Phase.RUNNING || mutableState.value.sessionMode != PromptSessionMode.AI_FOLLOW) return
        val decision = synchronized(this) {
            alignment?.onRecognition(
                RecognitionObservation(
                    text = update.text,
                    emittedAtNanos = update.emittedAtNanos,
                    recognizedThroughAudioNanos = update.recognizedThroughAudioNanos,
                    voiceActive = latestVoiceActive || update.text.isNotBlank(),
                ),
            )
        }
        if (decision != null) {
            applyDecision(
                decision = decision,
                latestRecognition = update.text,
                recognizerEmittedAtNanos = update.emittedAtNanos,
                alignmentDecidedAtNanos = clockNanos(),
            )
        }
    }

    // Uncommitted decisions update only the tracking state, score and recognition text. Committed
    // ones also move the segment, the read-character count and targetDecisionId.
    // publicationAtNanos is taken before the state update and serves as the scroll-target
    // submission time.
    @Synchronized
    private fun applyDecision(
        decision: AlignmentDecision,
        latestRecognition: String,
        recognizerEmittedAtNanos: Long? = null,
        alignmentDecidedAtNanos: Long? = null,
    ) {
        val publicationAtNanos = if (decision.committed) clockNanos() else null
        val characterProgress = if (decision.committed) {
            alignment?.readCharacterCount(decision)
        } else {
            null
        }
        mutableState.update {
            it.copy(
                currentSegment = if (decision.committed) {
                    decision.segmentIndex.coerceIn(it.segments.indices)
                } else {
                    it.currentSegment
                },
                currentSegmentReadCharacters = characterProgress?.coerceAtMost(
                    it.segments.getOrNull(decision.segmentIndex)?.length ?: 0,
                ) ?: it.currentSegmentReadCharacters,
                trackingState = decision.state,
                latestRecognition = latestRecognition,
                latestScore = decision.score,
                targetDecisionId = if (decision.committed) decision.id else it.targetDecisionId,
            )
        }
        diagnosticsRecorder?.recordStateTransition(decision.state.name)
        // Only the last 8 characters of the recognized text go into the trace.
        diagnosticsRecorder?.recordDecisionTrace(
            decisionId = decision.id,
            observedAtNanos = decision.decidedAtNanos,
            recognizedTail = latestRecognition.takeLast(8),
            state = decision.state.name,
            segmentIndex = decision.segmentIndex,
            candidateSegmentIndex = decision.candidateSegmentIndex,
            score = decision.score,
            committed = decision.committed,
            reason = decision.reason,
            readCharacters = mutableState.value.currentSegmentReadCharacters,
        )
        // Only commits driven by recognition carry both timestamps, so manual anchors and silence
        // decisions produce no latency measurement.
        if (
            decision.committed &&
            recognizerEmittedAtNanos != null &&
            alignmentDecidedAtNanos != null &&
            publicationAtNanos != null
        ) {
            diagnosticsRecorder?.recordMeasurement(
                LatencyEvent(
                    decisionId = decision.id,
                    recognizedThroughAudioNanos = decision.recognizedThroughAudioNanos,
                    recognizerEmittedAtNanos = recognizerEmittedAtNanos,
                    alignmentDecidedAtNanos = alignmentDecidedAtNanos,
                    scrollTargetSubmittedAtNanos = publicationAtNanos,
                    firstFrameAtNanos = null,
                    segmentIndex = decision.segmentIndex,
                    score = decision.score,
                    state = decision.state.name,
                ),
                matchedAnchor = latestRecognition.takeLast(8),
            )
            scheduleDiagnosticsRefresh()
        }
    }

    // Pipeline callback; the count is recorded immediately, and the published snapshot catches up
    // on the next coalesced refresh.
    private fun onFrameDropped() {
        diagnosticsRecorder?.incrementDroppedFrames()
        scheduleDiagnosticsRefresh()
    }

    // The recognizer reference is dropped without being closed here. The pipeline field stays set,
    // so the next preparation finds no reusable recognizer and its release step closes that
    // pipeline. The error message falls back to the exception's class name.
    private fun onPipelineError(error: Throwable) {
        synchronized(this) {
            recognizer = null
            loadedProfile = null
        }
        diagnosticsRecorder?.let { recorder ->
            recorder.recordStateTransition(Phase.ERROR.name)
            recorder.recordFailure(stage = "voice-pipeline", failure = error, atNanos = clockNanos())
            diagnosticsOutputDirectory?.let { directory ->
                runCatching { recorder.writeLatest(directory, stoppedAtNanos = clockNanos()) }
            }
        }
        mutableState.update {
            it.copy(
                phase = Phase.ERROR,
                voiceDetected = false,
                errorMessage = error.message ?: error.javaClass.simpleName,
            )
        }
    }

    // For example, three commits within 500 ms schedule a single refresh. The finally block
    // re-arms scheduling even if the refresh throws or the coroutine is cancelled.
    private fun scheduleDiagnosticsRefresh() {
        if (!diagnosticsRefreshScheduled.compareAndSet(false, true)) return
        scope.launch {
            delay(DIAGNOSTICS_REFRESH_MILLIS)
            try {
                refreshDiagnosticsSnapshot()
            } finally {
                diagnosticsRefreshScheduled.set(false)
            }
        }
    }

    // Does nothing when no run has created a recorder yet.
    private fun refreshDiagnosticsSnapshot() {
        diagnosticsRecorder?.snapshot()?.let(::updateDiagnostics)
    }

    private companion object {
        const val AI_FOLLOW_MODEL_LOAD_ERROR: String = "AI 跟随模型加载失败，请重试；仍失败请重新安装应用"
        /**
         * Delay between the first event and the coalesced snapshot refresh.
         */
        const val DIAGNOSTICS_REFRESH_MILLIS = 500L
        /**
         * Phases in which the script or the model mode may be changed; RUNNING and PAUSED are
         * excluded.
         */
        val MODE_SELECTION_PHASES = setOf(
            Phase.LOADING,
            Phase.READY,
            Phase.STOPPED,
            Phase.ERROR,
        )
    }
}
