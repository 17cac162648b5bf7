/*
 * Exercises PromptSessionController as PrompterRuntime.initialize builds it, covering model
 * loading to READY or ERROR, script replacement during loading, AI follow on microphone audio,
 * latency diagnostics, uniform scrolling, and navigation with stop and restart. The microphone is
 * Robolectric's ShadowAudioRecord, filled from the amplitude field. A test makes the user speak by
 * setting it to 8000 and falls silent with 0. The controller changes state on its own threads, so
 * every check polls through await instead of reading state once. Between tests the controller is
 * closed and the runtime's initialized flag reset, so the next test builds a new controller.
 */
package com.evneza.teleprompter

import android.content.Context
import android.os.SystemClock
import com.evneza.teleprompter.alignment.TrackingState
import com.evneza.teleprompter.host.ShadowAudioRecordingMonitorImpl
import com.evneza.teleprompter.speech.AsrMode
import com.evneza.teleprompter.speech.PcmFrame
import com.evneza.teleprompter.speech.SherpaStreamingRecognizerFactory
import com.evneza.teleprompter.speech.SpeechUpdate
import com.evneza.teleprompter.speech.StreamingRecognizer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** The five jobs of the prompt session, through the controller that PrompterRuntime builds. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioRecordingMonitorImpl::class])
class PromptSessionControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: PromptSessionController

    /** Level of every sample the host's microphone delivers. */
    @Volatile
    private var amplitude: Short = 0

    @Before
    fun initializeRuntime() {
        // Cleared before initialize because an earlier test in the same class loader may have left
        // the flag set.
        allowRuntimeInitialization()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The 1 ms sleep paces the capture thread. Every requested sample gets the current
                // amplitude, and the full size is reported as read.
                Thread.sleep(1)
                data.fill(amplitude, offset, offset + size)
                return size
            }
        })
        PrompterRuntime.initialize(app)
        controller = PrompterRuntime.controller
    }

    @After
    fun close() {
        // The controller is closed first, so capture and model work end before the flag and the
        // audio source are reset.
        controller.close()
        allowRuntimeInitialization()
        ShadowAudioRecord.clearSource()
    }

    /** PrompterRuntime initializes once per class loader, which Robolectric keeps across tests. */
    private fun allowRuntimeInitialization() {
        (PrompterRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
    }

    @Test
    fun modelLoadReachesReadyThroughTheStandInOrErrorWhenDenied() {
        // The default script yields ten segments, and the mode that was loaded is also persisted
        // under loaded_asr_mode.
        val ready = await { it.phase == Phase.READY }
        assertEquals(10, ready.segments.size)
        assertEquals("大家好，今天我们来验证一款真正跟着人说话走的手机提词器", ready.segments[0])
        assertEquals(AsrMode.AI_FOLLOW, ready.selectedMode)
        assertEquals("AI_FOLLOW", app.getSharedPreferences("asr_mode_preferences", Context.MODE_PRIVATE).getString("loaded_asr_mode", null))

        // This second controller has an entitlement that refuses every mode, and its audio source
        // throws, so any capture before READY would fail the test.
        val denied = PromptSessionController(
            initialScript = SAMPLE_SCRIPT,
            audioSourceFactory = { error("no capture before READY") },
            modelLoader = PromptModelLoader(
                entitlementProvider = object : EntitlementProvider {
                    override fun canUse(mode: AsrMode) = false
                },
                recognizerFactory = SherpaStreamingRecognizerFactory(app.assets),
            ),
        )
        denied.prepare()
        assertEquals("AI 跟随模型加载失败，请重试；仍失败请重新安装应用", await(denied) { it.phase == Phase.ERROR }.errorMessage)
        denied.close()
    }

    @Test
    fun aScriptReplacedWhileTheModelLoadsIsTheOnePrepared() {
        // The latch holds the recognizer factory inside the load, so the script is replaced while
        // the model is still loading.
        val loading = CountDownLatch(1)
        val session = PromptSessionController(
            initialScript = SAMPLE_SCRIPT,
            recognizerFactory = { loading.await(); TextRecognizer() },
            audioSourceFactory = { error("no capture before READY") },
        )
        session.prepare()
        session.replaceScript("一二三四五六。七八九十一。")
        loading.countDown()
        // READY must carry the two sentences of the replacement, split at the full stops, not the
        // initial script.
        assertEquals(listOf("一二三四五六", "七八九十一"), await(session) { it.phase == Phase.READY }.segments)
        session.close()
    }

    @Test
    fun aiFollowCapturesTheMicrophoneAndFollowsRecognizedText() {
        val recognizer = startHearing()
        recognizer.text = "大家好今天我们来验证"
        // Waits until the recognized text has reached the state and an alignment decision exists,
        // since decision ids start above zero.
        val state = await { it.latestRecognition == recognizer.text && it.targetDecisionId > 0 }
        assertEquals(0, state.currentSegment)
        // Ten characters were heard, but the count is 11 because segment 0's source text has a
        // comma after its third character, and the count is in source characters.
        assertEquals(11, state.currentSegmentReadCharacters)
        assertEquals(TrackingState.TRACKING, state.trackingState)
        assertTrue(state.latestScore > 0.9)
        amplitude = 0
        await { !it.voiceDetected }
    }

    @Test
    fun decisionAndFirstFrameLatenciesReachTheSnapshot() {
        val recognizer = startHearing()
        // The test expects this 30 ms, passing between the start of hearing and the recognized
        // text, to be measured as the end-to-end median.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30))
        recognizer.text = "大家好今天我们来验证"
        val decisionId = await { it.targetDecisionId > 0 }.targetDecisionId
        // The first frame is reported 5 ms after now on the same clock, which gives a first-frame
        // latency of 5 ms.
        controller.recordFirstRenderFrame(decisionId, SystemClock.elapsedRealtimeNanos() + 5_000_000)
        val diagnostics = await { it.diagnostics.firstFrameP95Ms != null }.diagnostics
        assertEquals(30.0, diagnostics.endToEndP50Ms!!, 0.001)
        assertEquals(5.0, diagnostics.firstFrameP95Ms!!, 0.001)
    }

    @Test
    fun uniformScrollingRunsToTheEndAndResumesFromTheTop() {
        await { it.phase == Phase.READY }
        controller.replaceScript("一二三四五六。七八九十一。")
        await { it.phase == Phase.READY && it.segments.size == 2 }
        controller.selectSessionMode(PromptSessionMode.UNIFORM)
        controller.updateUniformSpeed(50f)
        // Uniform mode must start even without microphone permission.
        assertTrue(controller.start(hasMicrophonePermission = false))
        // At the top speed of 12 字/秒, a quarter second reads three characters.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250))
        // At 12 characters per second, 0.25 s gives 12 × 0.25 = 3 characters, all in segment 0.
        await { it.currentSegmentReadCharacters == 3 && it.currentSegment == 0 }
        // After 2 s more, 12 × 2.25 = 27 characters is past the 6 + 5 = 11 of both segments, so
        // scrolling stops on the fifth character of segment 1 and pauses.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val finished = await { it.phase == Phase.PAUSED && it.isScriptFinished }
        assertEquals(1 to 5, finished.currentSegment to finished.currentSegmentReadCharacters)

        // Toggling pause on a finished script must restart at segment 0 and run, and switching
        // mode afterwards keeps it running.
        controller.togglePaused()
        val resumed = controller.state.value
        assertEquals(Phase.RUNNING to 0, resumed.phase to resumed.currentSegment)
        controller.toggleSessionMode()
        assertEquals(PromptSessionMode.AI_FOLLOW, controller.state.value.sessionMode)
        assertEquals(Phase.RUNNING, controller.state.value.phase)
    }

    @Test
    fun navigationMovesTheSegmentAndStopLeavesTheDiagnostics() {
        await { it.phase == Phase.READY }
        assertTrue(controller.start(hasMicrophonePermission = true))
        // Loud audio, so that capture reports voice before the stop below.
        amplitude = 8_000
        // Capture is under way before the stop below.
        await { it.voiceDetected }
        // Anchoring at 5 and going back one gives 4, and locateCurrent must leave it there.
        controller.manualAnchor(5)
        controller.backOne()
        controller.locateCurrent()
        assertEquals(4, controller.state.value.currentSegment)
        controller.togglePaused()
        assertEquals(Phase.PAUSED, controller.state.value.phase)
        controller.togglePaused()
        controller.stop()
        assertEquals(Phase.STOPPED, controller.state.value.phase)
        // Stopping writes the session diagnostics to a file, which must record the manual anchor
        // decision for segment 4.
        val json = File(app.filesDir, "diagnostics/latest-session.json").readText()
        assertTrue(json, "\"reason\":\"manual-anchor\"" in json && "\"segmentIndex\":4" in json)

        controller.returnToSetup()
        // returnToSetup keeps the position, while stop followed by restartFromBeginning goes back
        // to segment 0.
        assertEquals(4, await { it.phase == Phase.READY }.currentSegment)
        controller.stop()
        controller.restartFromBeginning()
        assertEquals(0, await { it.phase == Phase.READY }.currentSegment)
        // 999 is more than segment 2 holds, so the read count must clamp to that segment's length.
        controller.replaceScript(SAMPLE_SCRIPT, resumeSegmentIndex = 2, resumeCharacters = 999)
        val resumed = await { it.phase == Phase.READY }
        assertEquals(2 to resumed.segments[2].length, resumed.currentSegment to resumed.currentSegmentReadCharacters)
    }

    /** Starts AI follow with loud audio and a recognizer that reports whatever the test sets. */
    private fun startHearing(): TextRecognizer {
        await { it.phase == Phase.READY }
        // The stand-in library recognizes nothing, so a recognizer that reports set text replaces it.
        val recognizer = TextRecognizer()
        // The private field is replaced only after READY, once the load has finished.
        PromptSessionController::class.java.getDeclaredField("recognizer").apply { isAccessible = true }
            .set(controller, recognizer)
        assertTrue(controller.start(hasMicrophonePermission = true))
        amplitude = 8_000
        await { it.voiceDetected }
        return recognizer
    }

    private fun await(
        target: PromptSessionController = controller,
        condition: (PromptUiState) -> Boolean,
    ): PromptUiState {
        // Deadline of 30 s. The loop polls every 10 ms and fails with the last state seen.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition(target.state.value)) {
            check(System.nanoTime() < deadline) { "timed out in ${target.state.value}" }
            Thread.sleep(10)
        }
        return target.state.value
    }

    /** Reports [text] with each frame, stamped on the app's clock like the library's results. */
    private class TextRecognizer : StreamingRecognizer {
        @Volatile
        var text = ""
        /**
         * Holds the audio origin from the last reset, which each update passes on.
         */
        private var origin = 0L

        /**
         * Every frame gives an update that is never an endpoint, timed at the current elapsed
         * realtime.
         */
        override fun accept(frame: PcmFrame) =
            SpeechUpdate(text, FloatArray(0), origin, SystemClock.elapsedRealtimeNanos(), isEndpoint = false)

        override fun reset(newStreamAudioOriginNanos: Long) {
            origin = newStreamAudioOriginNanos
        }

        override fun close() = Unit
    }
}
