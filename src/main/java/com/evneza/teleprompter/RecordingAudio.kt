/*
 * Captures microphone audio on an IO coroutine and sends each 20 ms block three ways: raw
 * little-endian PCM to the output file, the same bytes to a LiveAacEncoder, and a downsampled 16
 * kHz float frame to at most one subscriber channel. start() launches the capture loop and
 * suspends until the first full block is processed, throwing if that takes over 5 seconds or
 * capture fails first. stop() sets a volatile flag, stops the recorder so the pending read
 * returns, waits for the loop, then closes the subscriber and cancels the scope.
 */
package com.evneza.teleprompter

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.evneza.teleprompter.speech.AudioFrameSource
import com.evneza.teleprompter.speech.PcmFrame
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.use
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 录制期间保留一路连续音频流：
 * - 原始 PCM 写入 output 文件；
 * - 同一份 PCM 交给 LiveAacEncoder 写入 live-audio.m4a；
 * - 识别分支：通过轻量 16 kHz 单声道 fan-out 发给订阅者。
 */
class RecordingAudio(private val output: File) {
    /**
     * Holds only the current subscriber channel; the capture loop reads it once per block.
     */
    private val subscriber = AtomicReference<Channel<PcmFrame>?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var record: AudioRecord? = null
    private var job: Job? = null
    val encodedAudio = File(output.parentFile, "live-audio.m4a")
    @Volatile
    var failure: Throwable? = null
        private set
    @Volatile
    private var stopping = false
    @Volatile
    var encodedReady = false
        private set
    var originNanos: Long = 0L
        private set
    internal fun subscribe(): AudioFrameSource {
        // 25 frames of 20 ms buffer half a second; when full the oldest frame is dropped, so the
        // loop's trySend never waits on a slow consumer.
        val channel = Channel<PcmFrame>(capacity = 25, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        // Subscribing again replaces the earlier channel and closes it, ending that consumer's
        // flow.
        subscriber.getAndSet(channel)?.close()
        return object : AudioFrameSource {
            override fun frames(): Flow<PcmFrame> = channel.receiveAsFlow()
            // compareAndSet clears the slot only if this channel is still current, so closing an
            // older source cannot detach a newer subscriber.
            override fun close() { subscriber.compareAndSet(channel, null); channel.close() }
        }
    }
    @SuppressLint("MissingPermission")
    suspend fun start() {
        val ready = CompletableDeferred<Unit>()
        job = scope.launch {
            try {
                val recordSampleRate = 48_000
                val recognitionSampleRate = 16_000
                // 48000 / 50 gives 960 samples per 20 ms block; the recognition frame below is 320
                // samples.
                val recordFrameSize = recordSampleRate / 50
                val recognitionFrameSize = recognitionSampleRate / 50
                // 使用 CAMCORDER 音源以 48 kHz 单声道 16 位录制。
                val minimum = AudioRecord.getMinBufferSize(recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                check(minimum > 0) { "当前设备不支持录音格式" }
                record = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(recordSampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build()
                    )
                    .setBufferSizeInBytes(minimum.coerceAtLeast(recordFrameSize * 2 * 8))
                    .build()
                val audioRecord = checkNotNull(record)
                check(audioRecord.state == AudioRecord.STATE_INITIALIZED) { "麦克风无法启动" }
                LiveAacEncoder(encodedAudio).use { encoder ->
                    output.outputStream().buffered().use { fileOutput ->
                        audioRecord.startRecording()
                        originNanos = SystemClock.elapsedRealtimeNanos()
                        val pcm = ShortArray(recordFrameSize)
                        val bytes = ByteArray(pcm.size * 2)
                        var fill = 0
                        var sampleCount = 0L
                        while (!stopping) {
                            // A read may return fewer samples than asked; fill keeps the offset so
                            // one block builds up across several reads.
                            val read = audioRecord.read(pcm, fill, pcm.size - fill, AudioRecord.READ_BLOCKING)
                            // stop() calls record.stop() to end a blocking read, so the flag is
                            // checked before the result is treated as an error.
                            if (stopping) break
                            check(read > 0) { "录音中断，请检查麦克风" }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                check(!audioRecord.activeRecordingConfiguration?.isClientSilenced.orFalse) {
                                    "麦克风被其他应用占用，已停止拍摄"
                                }
                            }
                            fill += read
                            if (fill < pcm.size) continue
                            fill = 0
                            // Each 16-bit sample is written low byte first, then high byte.
                            for (index in pcm.indices) {
                                val value = pcm[index].toInt()
                                bytes[index * 2] = value.toByte()
                                bytes[index * 2 + 1] = (value shr 8).toByte()
                            }
                            fileOutput.write(bytes)
                            encoder.write(bytes)
                            val resampled = FloatArray(recognitionFrameSize) { index ->
                                // 三点平均降采样到 16 kHz，并归一化到 [-1, 1]。
                                val base = index * 3
                                // Three shorts add as Ints, with a magnitude of at most 3 × 32768
                                // = 98304, so dividing by that keeps the result in [-1, 1]; 960 /
                                // 3 = 320, so the last index read is 959.
                                val sum = pcm[base] + pcm[base + 1] + pcm[base + 2]
                                sum / 98_304f
                            }
                            subscriber.get()?.trySend(
                                PcmFrame(
                                    samples = resampled,
                                    firstSampleAtNanos = originNanos + sampleCount * 1_000_000_000L / recordSampleRate,
                                    sampleRate = recognitionSampleRate,
                                )
                            )
                            sampleCount += recordFrameSize
                            // Only the first completion unblocks start(); later calls have no
                            // effect.
                            ready.complete(Unit)
                        }
                    }
                    encoder.finish()
                }
                encodedReady = true
            } catch (error: Throwable) {
                // Errors raised while stopping are not stored in failure.
                if (!stopping) failure = error
                ready.completeExceptionally(error)
                // The subscriber's flow ends with the same error.
                subscriber.getAndSet(null)?.close(error)
            } finally {
                runCatching { record?.stop() }
                record?.release()
                record = null
            }
        }
        withTimeout(5_000) { ready.await() }
    }
    suspend fun stop() {
        stopping = true
        // Stopping the recorder here lets a blocked read return so the loop sees the flag and
        // exits.
        runCatching { record?.stop() }
        job?.join()
        subscriber.getAndSet(null)?.close()
        scope.cancel()
    }
}

/**
 * Treats a missing value, such as no active recording configuration, as false.
 */
internal val Boolean?.orFalse: Boolean get() = this ?: false
