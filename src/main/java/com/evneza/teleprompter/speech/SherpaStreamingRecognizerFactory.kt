/*
 * Builds streaming recognizers on a dispatcher and makes sure a recognizer built by a failed or
 * cancelled call is closed instead of leaking. The primary constructor takes the dispatcher and
 * the builder so both can be swapped in tests. The secondary constructor uses a one-at-a-time view
 * of Dispatchers.IO, so builds never run in parallel.
 */
package com.evneza.teleprompter.speech

import android.content.res.AssetManager
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SherpaStreamingRecognizerFactory(
    private val dispatcher: CoroutineDispatcher,
    private val recognizerBuilder: (SherpaModelProfile, Long) -> StreamingRecognizer,
) : StreamingRecognizerFactory {
    constructor(assets: AssetManager, clockNanos: () -> Long = System::nanoTime) : this(
        dispatcher = Dispatchers.IO.limitedParallelism(1),
        recognizerBuilder = { profile, initialStreamAudioOriginNanos ->
            SherpaStreamingRecognizer(assets, profile, initialStreamAudioOriginNanos, clockNanos)
        },
    )

    override suspend fun create(
        profile: SherpaModelProfile,
        initialStreamAudioOriginNanos: Long,
    ): StreamingRecognizer {
        // Holds a recognizer built on the dispatcher until it is handed back, so it can be closed on failure or cancellation.
        val reference = AtomicReference<StreamingRecognizer?>(null)
        try {
            return withContext(dispatcher) {
                recognizerBuilder(profile, initialStreamAudioOriginNanos).also {
                    reference.set(it)
                    // If the caller was cancelled while the build ran, this throws, and the catch
                    // below closes the recognizer that was just built.
                    ensureActive()
                }
            }.also { reference.compareAndSet(it, null) }
        } catch (t: Throwable) {
            reference.getAndSet(null)?.close()
            throw t
        }
    }
}
