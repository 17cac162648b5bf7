/*
 * A closeable recognizer fed one frame at a time; reset starts a new stream origin.
 */
package com.evneza.teleprompter.speech

interface StreamingRecognizer : AutoCloseable {
    fun accept(frame: PcmFrame): SpeechUpdate?
    fun reset(newStreamAudioOriginNanos: Long)
}
