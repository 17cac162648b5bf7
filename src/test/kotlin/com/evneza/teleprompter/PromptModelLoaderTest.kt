/*
 * Checks the four outcomes of PromptModelLoader.load: ready, denied, failed by an exception, and
 * failed by a 100 ms timeout. Fake entitlement and factory objects stand in for the real ones. The
 * fakes count factory calls and recognizer closes in fields shared by every load in the test. Each
 * assertion therefore reads the running totals so far.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode
import com.evneza.teleprompter.speech.PcmFrame
import com.evneza.teleprompter.speech.SherpaModelProfile
import com.evneza.teleprompter.speech.StreamingRecognizer
import com.evneza.teleprompter.speech.StreamingRecognizerFactory
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entitlement first, then the recognizer factory under a timeout; every outcome is a result. */
@RunWith(RobolectricTestRunner::class)
class PromptModelLoaderTest {
    /**
     * This fake recognizer is returned by every successful factory call, and its close() counts,
     * which shows when a recognizer is discarded.
     */
    private val recognizer = object : StreamingRecognizer {
        override fun accept(frame: PcmFrame) = null
        override fun reset(newStreamAudioOriginNanos: Long) = Unit
        override fun close() {
            closes++
        }
    }
    private var creations = 0
    private var closes = 0

    /**
     * Runs one load synchronously, and create lets each case change what the factory does while
     * creations still counts every call.
     */
    private fun load(allowed: Boolean = true, create: suspend () -> StreamingRecognizer = { recognizer }) = runBlocking {
        val factory = object : StreamingRecognizerFactory {
            override suspend fun create(profile: SherpaModelProfile, initialStreamAudioOriginNanos: Long): StreamingRecognizer {
                creations++
                return create()
            }
        }
        val entitlement = object : EntitlementProvider {
            override fun canUse(mode: AsrMode) = allowed
        }
        PromptModelLoader(entitlement, factory, timeoutMillis = 100).load(AsrMode.AI_FOLLOW, 0L)
    }

    @Test
    fun loadIsReadyDeniedFailedOrTimedOut() {
        val ready = load() as ModelLoadResult.Ready
        assertSame(recognizer, ready.recognizer)
        // The AI_FOLLOW mode must map to this model directory.
        assertEquals("asr/zipformer-large-ctc-zh-155m", ready.profile.modelDirectory)

        assertEquals(ModelLoadResult.Denied(AsrMode.AI_FOLLOW), load(allowed = false))
        // Still one creation, so the denied load never reached the factory.
        assertEquals(1, creations)

        val failed = load { error("model missing") } as ModelLoadResult.Failed
        assertEquals("model missing", failed.cause.message)

        // The 5 s delay is far past the 100 ms timeout, so the load is cancelled and reported as
        // Failed with the timeout as its cause.
        val timedOut = load { delay(5_000); recognizer } as ModelLoadResult.Failed
        assertTrue(timedOut.cause is TimeoutCancellationException)

        // A factory that ignores cancellation hands its recognizer over after the timeout; it is closed.
        val late = load { withContext(NonCancellable) { delay(300) }; recognizer } as ModelLoadResult.Failed
        assertTrue(late.cause is TimeoutCancellationException)
        // The count is 1 because only the late recognizer was discarded, while the ready one was
        // handed to the caller and not closed here.
        assertEquals(1, closes)
    }
}
