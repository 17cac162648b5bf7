/*
 * Captures 16 kHz mono 16-bit audio and emits it as PcmFrame objects through a cold flow.
 * Collecting frames() builds an AudioRecord, preferring the configured source and falling back to
 * MIC. It then reads 320-sample blocks in a blocking loop and emits whatever a PcmFrameAccumulator
 * returns. close() sets a shared flag and stops the recorder from another thread, which ends the
 * loop. The flow's finally block then stops and releases the recorder.
 */
package com.evneza.teleprompter.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Suppress("MissingPermission")
internal class AudioRecordFrameSource(
    private val clockNanos: () -> Long = SystemClock::elapsedRealtimeNanos,
    private val preferredSource: Int = MediaRecorder.AudioSource.VOICE_RECOGNITION
) : AudioFrameSource {
    /**
     * Set once by close(); checked when the flow starts and on each loop pass.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Never cleared, so each instance allows one collection of frames(), even after that
     * collection ends.
     */
    private val collecting = AtomicBoolean(false)
    /**
     * Lets close() reach the recorder owned by the running flow, so it can stop it and unblock
     * read().
     */
    private val activeRecord = AtomicReference<AudioRecord?>(null)

    override fun frames(): Flow<PcmFrame> = flow {
        check(!closed.get()) { "AudioRecordFrameSource is closed" }
        check(collecting.compareAndSet(false, true)) { "AudioRecordFrameSource supports only one collector" }
        val record = createInitializedRecord()
        activeRecord.set(record)

        try {
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "AudioRecord did not enter the recording state"
            }
            // The clock is read right after recording starts, which gives the accumulator the time
            // of its first sample.
            val accumulator = PcmFrameAccumulator(firstSampleAtNanos = clockNanos())
            val buffer = ShortArray(FRAME_SAMPLES)
            // Starting at 0 makes the first pass check silencing at once; later checks are spaced
            // 500 ms apart.
            var nextSilencingPoll = 0L
            while (!closed.get()) {
                // activeRecordingConfiguration needs API 29 (Q), so older devices skip the
                // silencing check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && clockNanos() >= nextSilencingPoll) {
                    val silenced = record.activeRecordingConfiguration?.isClientSilenced == true
                    if (silenced) throw IllegalStateException("麦克风被其他应用占用。请关闭其他录音，或使用拍摄提词 / 匀速提词。")
                    nextSilencingPoll = clockNanos() + 500_000_000L
                }
                val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                when {
                    // Only the first read samples of buffer are valid; each frame the accumulator
                    // returns is emitted in order.
                    read > 0 -> accumulator.append(buffer, read).forEach { emit(it) }
                    // A non-positive read after close() is the normal shutdown path, not an error.
                    closed.get() -> break
                    read == 0 -> Unit
                    else -> throw IllegalStateException("AudioRecord.read failed with code $read")
                }
            }
        } finally {
            // Clears the reference only if it still points at this recorder.
            activeRecord.compareAndSet(record, null)
            stopSafely(record)
            record.release()
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            activeRecord.get()?.let(::stopSafely)
        }
    }

    private fun createInitializedRecord(): AudioRecord {
        // Falls back to MIC when the preferred source cannot be initialized, and throws if both
        // fail.
        return createRecord(preferredSource)
            ?: createRecord(MediaRecorder.AudioSource.MIC)
            ?: throw IllegalStateException("Unable to initialize AudioRecord for voice recognition or microphone")
    }

    private fun createRecord(audioSource: Int): AudioRecord? {
        return try {
            val record = AudioRecord(
                audioSource,
                SAMPLE_RATE,
                CHANNEL,
                FORMAT,
                internalBufferBytes()
            )
            // A constructed recorder can still be uninitialized; it is released before trying
            // another source.
            if (record.state == AudioRecord.STATE_INITIALIZED) {
                record
            } else {
                record.release()
                null
            }
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: UnsupportedOperationException) {
            null
        }
    }

    private fun internalBufferBytes(): Int {
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, FORMAT)
        if (minimum <= 0) throw IllegalStateException("Unsupported microphone format: AudioRecord code $minimum")
        // Example: 320 samples × 2 bytes × 4 frames = 2560 bytes, used unless the platform minimum
        // is larger.
        return maxOf(minimum, FRAME_SAMPLES * BYTES_PER_SAMPLE * INTERNAL_FRAME_COUNT)
    }

    private fun stopSafely(record: AudioRecord) {
        try {
            // close() and the flow's finally may both call this, so the state check and the caught
            // exception keep a second stop harmless.
            if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
        } catch (_: IllegalStateException) {
            // Stopping is best effort.
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * 320 samples at 16000 Hz is 20 ms per read.
         */
        const val FRAME_SAMPLES = 320
        const val BYTES_PER_SAMPLE = 2
        const val INTERNAL_FRAME_COUNT = 4
    }
}
