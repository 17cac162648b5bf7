/*
 * Builds a streaming speech recognizer for a requested mode. It looks up the mode's profile,
 * checks entitlement, then asks the factory for a recognizer under a time limit. Denial, timeout
 * and factory errors come back as ModelLoadResult values instead of being thrown, but cancellation
 * of the caller is rethrown. A recognizer created during a timeout or cancellation is closed
 * before the exception leaves.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode
import com.evneza.teleprompter.speech.SherpaModelCatalog
import com.evneza.teleprompter.speech.SherpaModelProfile
import com.evneza.teleprompter.speech.StreamingRecognizer
import com.evneza.teleprompter.speech.StreamingRecognizerFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

class PromptModelLoader(
    private val entitlementProvider: EntitlementProvider,
    private val recognizerFactory: StreamingRecognizerFactory,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) {
    init {
        // A zero or negative limit would make withTimeout fail before the factory runs.
        require(timeoutMillis > 0) { "timeoutMillis must be positive" }
    }

    suspend fun load(
        requestedMode: AsrMode,
        initialStreamAudioOriginNanos: Long,
    ): ModelLoadResult {
        // The profile is looked up outside the try, so errors from the catalog reach the caller
        // instead of becoming Failed.
        val profile = SherpaModelCatalog.profile(requestedMode)
        // The provider is asked only when the profile requires entitlement; other modes load
        // without it.
        if (profile.requiresEntitlement && !entitlementProvider.canUse(requestedMode)) {
            return ModelLoadResult.Denied(requestedMode)
        }
        return try {
            val recognizer = createRecognizer(profile, initialStreamAudioOriginNanos)
            ModelLoadResult.Ready(profile, recognizer)
        } catch (error: CancellationException) {
            // Only a timeout counts as a load failure; any other cancellation propagates.
            if (error !is TimeoutCancellationException) {
                throw error
            }
            ModelLoadResult.Failed(requestedMode, error)
        } catch (error: Throwable) {
            // Any other factory error, checked or not, is returned as Failed with the original
            // error attached.
            ModelLoadResult.Failed(requestedMode, error)
        }
    }

    private suspend fun createRecognizer(
        profile: SherpaModelProfile,
        initialStreamAudioOriginNanos: Long,
    ): StreamingRecognizer {
        var created: StreamingRecognizer? = null
        val recognizer = try {
            withTimeout(timeoutMillis) {
                recognizerFactory.create(
                    profile = profile,
                    initialStreamAudioOriginNanos = initialStreamAudioOriginNanos,
                ).also { created = it }
            }
        } catch (error: TimeoutCancellationException) {
            // A factory that does not check for cancellation can finish after the timeout fired;
            // withTimeout then drops its recognizer, so it is closed here.
            created?.close()
            throw error
        }
        try {
            // withTimeout can return a recognizer even though the caller was cancelled meanwhile;
            // this check catches that case before the recognizer is handed out.
            currentCoroutineContext().ensureActive()
            return recognizer
        } catch (error: CancellationException) {
            // The caller was cancelled while the recognizer was being created; release it.
            recognizer.close()
            throw error
        }
    }

    private companion object {
        /**
         * The default allows the factory twenty seconds to create a recognizer.
         */
        const val DEFAULT_TIMEOUT_MILLIS = 20_000L
    }
}
