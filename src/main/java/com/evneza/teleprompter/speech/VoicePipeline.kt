/*
 * Streams audio frames from the source through a bounded queue into the recognizer, forwarding
 * speech updates to the callbacks. After start(), one coroutine collects source frames into the
 * queue and another drains it, reporting the activity gate's verdict for each frame and then
 * feeding it to the recognizer. Both coroutines share the queue and one scope, so a failure in
 * either calls fail(), which reports it and tears everything down.
 */
package com.evneza.teleprompter.speech

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class VoicePipeline(
    private val source: AudioFrameSource,
    private val recognizer: StreamingRecognizer,
    private val onUpdate: (SpeechUpdate) -> Unit,
    private val onActivity: (SpeechActivity, PcmFrame) -> Unit = { _, _ -> },
    private val activityGate: SpeechActivityGate = SpeechActivityGate(),
    private val onFrameDropped: () -> Unit = {},
    private val onError: (Throwable) -> Unit = {},
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    private val started = AtomicBoolean(false)
    // Set once by either close() or fail(), so only the first of them runs teardown or reports an
    // error.
    private val closed = AtomicBoolean(false)
    private val captureClosed = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Holds at most 25 frames; when the recognizer falls behind, enqueueLatest makes room by
    // discarding older audio.
    private val frames = Channel<PcmFrame>(capacity = MAX_WAITING_FRAMES)

    fun start() {
        check(!closed.get()) { "VoicePipeline is closed" }
        // A second start() call returns without launching more coroutines.
        if (!started.compareAndSet(false, true)) return

        scope.launch {
            var lastText: String? = null
            // Starts as null, so the first update always differs and is forwarded.
            var lastEndpoint: Boolean? = null
            try {
                for (frame in frames) {
                    onActivity(activityGate.observe(frame), frame)
                    val update = recognizer.accept(frame)
                    // Only changes reach onUpdate: an update with the same text and endpoint flag
                    // as the last forwarded one is skipped.
                    if (update != null &&
                        (update.text != lastText || update.isEndpoint != lastEndpoint)
                    ) {
                        lastText = update.text
                        lastEndpoint = update.isEndpoint
                        onUpdate(update)
                    }
                }
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation from stopCapture() is not reported through
                // onError.
                throw failure
            } catch (failure: Throwable) {
                fail(failure)
            }
        }

        scope.launch {
            try {
                source.frames().collect { frame -> enqueueLatest(frame) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Throwable) {
                fail(failure)
            } finally {
                // Closing the queue lets the consumer's loop end once the remaining frames are
                // drained.
                frames.close()
            }
        }
    }

    private fun fail(failure: Throwable) {
        if (!closed.compareAndSet(false, true)) return
        try {
            onError(failure)
        } finally {
            // Teardown still runs even if onError throws.
            stopCapture(closeRecognizer = true)
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        stopCapture(closeRecognizer = true)
    }

    fun stopCapture(closeRecognizer: Boolean) {
        // Teardown runs once, but the recognizer is closed on every call that asks for it.
        if (captureClosed.compareAndSet(false, true)) {
            source.close()
            frames.close()
            scope.cancel()
        }
        if (closeRecognizer) recognizer.close()
    }

    // When the queue is full, drop the oldest waiting frame to make room for the newest one.
    private fun enqueueLatest(frame: PcmFrame) {
        while (true) {
            val sent = frames.trySend(frame)
            if (sent.isSuccess || sent.isClosed) return
            // With 25 frames waiting, the oldest is removed, onFrameDropped runs, and the next
            // pass sends the new frame.
            if (frames.tryReceive().getOrNull() != null) onFrameDropped()
        }
    }

    companion object {
        const val MAX_WAITING_FRAMES = 25
    }
}
