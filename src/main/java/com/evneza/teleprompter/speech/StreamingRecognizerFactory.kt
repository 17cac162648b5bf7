/*
 * Creates a recognizer for a profile, starting at the given audio origin.
 */
package com.evneza.teleprompter.speech

interface StreamingRecognizerFactory {
    suspend fun create(profile: SherpaModelProfile, initialStreamAudioOriginNanos: Long): StreamingRecognizer
}
