/*
 * One recognizer result: text with token times in seconds, measured from the stream's audio
 * origin.
 */
package com.evneza.teleprompter.speech

data class SpeechUpdate(
    val text: String,
    val tokenTimestampsSeconds: FloatArray,
    val streamAudioOriginNanos: Long,
    val emittedAtNanos: Long,
    val isEndpoint: Boolean,
) {
    /**
     * Origin plus the last token's time, e.g. 5e9 ns + 1.5 s = 6.5e9; with no tokens, just the
     * origin.
     */
    val recognizedThroughAudioNanos: Long
        get() = streamAudioOriginNanos + (tokenTimestampsSeconds.lastOrNull() ?: 0f).times(1_000_000_000f).toLong()
}
