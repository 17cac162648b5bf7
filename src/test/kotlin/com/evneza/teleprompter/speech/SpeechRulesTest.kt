/*
 * Checks three speech stages: PcmFrameAccumulator cutting reads into timed frames,
 * SpeechActivityGate deciding when voice is active, and VoicePipeline carrying frames from an
 * AudioFrameSource to a StreamingRecognizer. The pipeline tests build TestSource and
 * TestRecognizer, whose volatile closed flags let the test thread see whether the pipeline shut
 * both ends. Latches hold the recognizer back so that frames pile up.
 */
package com.evneza.teleprompter.speech

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Frame accumulation, the activity gate and the voice pipeline between microphone and recognizer. */
@RunWith(RobolectricTestRunner::class)
class SpeechRulesTest {
    @Test
    fun accumulatorCutsReadsIntoTwentyMillisecondFramesAndKeepsTheRest() {
        val accumulator = PcmFrameAccumulator(firstSampleAtNanos = 1_000)
        // 300 samples are fewer than one 320-sample frame, so nothing comes out yet.
        assertTrue(accumulator.append(ShortArray(300) { 16_384 }).isEmpty())
        val frames = accumulator.append(ShortArray(400) { -16_384 })
        // Frame starts step by 320 samples at 62,500 ns each: 1,000 + 320 × 62,500 = 20,001,000.
        assertEquals(listOf(1_000L, 20_001_000L), frames.map { it.firstSampleAtNanos })
        assertEquals(320, frames[0].samples.size)
        // 16,384 / 32,768 = 0.5. Sample 300 is the first sample of the second read, so one frame
        // spans both reads.
        assertEquals(0.5f to -0.5f, frames[0].samples[0] to frames[0].samples[300])
        // 700 samples make two frames; the 60 left over open the third.
        assertEquals(40_001_000L, accumulator.append(ShortArray(260)).single().firstSampleAtNanos)
    }

    @Test
    fun gateHoldsVoiceForThreeHundredFiftyMillisecondsAfterTheLastLoudFrame() {
        val gate = SpeechActivityGate()
        // A level of 0.01 stays below the threshold, so voice is not yet active.
        assertFalse(gate.observe(frame(0, 0.01f)).voiceActive)
        assertTrue(gate.observe(frame(20, 0.2f)).voiceActive)
        // 360 ms is 340 ms after the loud frame at 20 ms, still inside the hold.
        assertTrue(gate.observe(frame(360, 0.001f)).voiceActive)
        val quiet = gate.observe(frame(370, 0.001f))
        // At 370 ms, exactly 350 ms after the loud frame, the hold has already ended.
        assertFalse(quiet.voiceActive)
        assertEquals(0.015, quiet.threshold, 0.0)
    }

    @Test
    fun pipelineForwardsChangedTextAndDropsTheOldestFramesWhenBehind() {
        val firstFrameTaken = CountDownLatch(1)
        val release = CountDownLatch(1)
        val heard = CopyOnWriteArrayList<Long>()
        // The recognizer blocks on frame 0 until the source has emitted all 40 later frames, so
        // those frames queue up behind it.
        val recognizer = recognizer { frame ->
            firstFrameTaken.countDown()
            release.await()
            heard += frame.firstSampleAtNanos
            // The text changes every tenth frame; repeats must not be forwarded.
            SpeechUpdate("t${frame.firstSampleAtNanos / 10_000_000}", FloatArray(0), 0, 0, isEndpoint = false)
        }
        val updates = CopyOnWriteArrayList<String>()
        val dropped = AtomicInteger()
        val done = CountDownLatch(1)
        val source = source(flow {
            emit(frame(0))
            // Emitting the rest only after the recognizer has taken frame 0 keeps frame 0 out of
            // the queue, so all 40 later frames compete for its places.
            firstFrameTaken.await()
            for (i in 1L..40L) emit(frame(i))
            release.countDown()
            // Keeping the flow open until t4 arrives means the run is ended by close(), not by the
            // source running out.
            done.await()
        })
        val pipeline = VoicePipeline(source, recognizer, onUpdate = { updates += it.text; if (it.text == "t4") done.countDown() }, onFrameDropped = { dropped.incrementAndGet() })
        pipeline.start()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        pipeline.close()
        // The consumer held frame 0 while 40 arrived; 25 fit the queue, so the 15 oldest went.
        assertEquals(15, dropped.get())
        // frame(i) starts at i ms, so frame 0 is followed by the survivors 16 to 40, at 16,000,000
        // to 40,000,000 ns.
        assertEquals((listOf(0L) + (16L..40L)).map { it * 1_000_000 }, heard)
        // Each text is the frame's start divided by 10 ms. Frames 16 to 19 all give t1, 20 to 29
        // give t2, 30 to 39 give t3 and 40 gives t4, and each repeat is held back.
        assertEquals(listOf("t0", "t1", "t2", "t3", "t4"), updates)
        assertTrue(source.closed && recognizer.closed)
    }

    @Test
    fun aFailingStageReportsOnceAndStopsCaptureAndRecognizer() {
        // With false, the source throws after its first frame. With true, the recognizer throws on
        // that frame while the source waits forever, so only cancellation can end it.
        for (failingRecognizer in listOf(false, true)) {
            val errors = CopyOnWriteArrayList<Throwable>()
            val recognizer = recognizer { if (failingRecognizer) error("decoder") else null }
            val source = source(flow {
                emit(frame(0))
                if (!failingRecognizer) throw IllegalStateException("microphone")
                kotlinx.coroutines.awaitCancellation()
            })
            // The pipeline is never closed here, so closing both ends must come from its own
            // failure handling.
            val pipeline = VoicePipeline(source, recognizer, onUpdate = {}, onError = { errors += it })
            pipeline.start()
            val deadline = System.nanoTime() + 5_000_000_000L
            // The closed flags are polled every 5 ms for up to 5 s rather than checked once.
            while (!(source.closed && recognizer.closed) && System.nanoTime() < deadline) Thread.sleep(5)
            // Exactly one error, from the failing stage, must be reported.
            assertEquals(listOf(if (failingRecognizer) "decoder" else "microphone"), errors.map { it.message })
            assertTrue(source.closed && recognizer.closed)
        }
    }

    /**
     * A 320-sample frame of constant level, whose start is given in milliseconds and stored in
     * nanoseconds.
     */
    private fun frame(millis: Long, level: Float = 0f) =
        PcmFrame(FloatArray(320) { level }, firstSampleAtNanos = millis * 1_000_000)

    private class TestSource(private val frames: Flow<PcmFrame>) : AudioFrameSource {
        // Volatile so that the test thread's polling sees the write made by close.
        @Volatile
        var closed = false

        override fun frames() = frames

        override fun close() {
            closed = true
        }
    }

    private fun source(frames: Flow<PcmFrame>) = TestSource(frames)

    private class TestRecognizer(private val onFrame: (PcmFrame) -> SpeechUpdate?) : StreamingRecognizer {
        @Volatile
        var closed = false

        override fun accept(frame: PcmFrame) = onFrame(frame)

        override fun reset(newStreamAudioOriginNanos: Long) = Unit

        override fun close() {
            closed = true
        }
    }

    private fun recognizer(onFrame: (PcmFrame) -> SpeechUpdate?) = TestRecognizer(onFrame)
}
