/*
 * Encodes 48 kHz mono PCM in 2-byte samples into AAC-LC and writes it to an MPEG-4 file. Callers
 * feed chunks through write, call finish to send end of stream and collect the remaining output,
 * then close to release the codec and muxer. Both write and finish pull encoded output through
 * drain, which adds the muxer track and starts the muxer at the first format change. The
 * bytesWritten counter sets every presentation timestamp, and ended stops all draining once the
 * end-of-stream buffer has come out.
 */
package com.evneza.teleprompter

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

class LiveAacEncoder(
    output: File,
) : AutoCloseable {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    // The codec already exists when the muxer fails to open its file, so it is released here.
    private val muxer = runCatching { MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
        .onFailure { codec.release() }.getOrThrow()
    private val info = MediaCodec.BufferInfo()
    /**
     * Holds -1 until the first format change adds the track.
     */
    private var track = -1
    /**
     * Set only after muxer.start, so close stops the muxer only when it actually started.
     */
    private var started = false
    private var bytesWritten = 0L
    private var ended = false

    /**
     * A failed constructor returns no object to close, so configure or start errors release both
     * codec and muxer here before rethrowing.
     */
    init {
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (error: Throwable) {
            codec.release()
            muxer.release()
            throw error
        }
    }

    fun write(bytes: ByteArray) {
        var offset = 0
        // Two-second limit in case the codec never frees an input buffer.
        val deadline = System.nanoTime() + 2_000_000_000L
        while (offset < bytes.size) {
            check(System.nanoTime() < deadline) { "音频编码未响应" }
            val inputIndex = codec.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                val input = checkNotNull(codec.getInputBuffer(inputIndex))
                input.clear()
                // Keeps whole samples: with 8192 bytes of room and 3001 left, min gives 3001 and
                // halving then doubling gives 3000.
                val size = minOf(input.remaining(), bytes.size - offset) / 2 * 2
                // A zero size throws, so chunks need an even length and the buffer at least two
                // bytes of room.
                check(size > 0)
                input.put(bytes, offset, size)
                // Timestamp in microseconds from bytes already queued at 96000 bytes per second,
                // e.g. 96000 bytes gives 1_000_000.
                codec.queueInputBuffer(inputIndex, 0, size, bytesWritten * 1_000_000L / (48_000L * 2L), 0)
                bytesWritten += size
                offset += size
            }
            // Zero timeout collects ready output without waiting, so encoded buffers keep flowing
            // while input is fed.
            drain(0)
        }
    }

    fun finish() {
        var signaled = false
        // Five-second limit; on timeout the check throws and encoding stops there.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!ended) {
            check(System.nanoTime() < deadline) { "音频收尾超时，原始录音已保留" }
            // End of stream is queued just once; later passes only drain.
            if (!signaled) {
                val inputIndex = codec.dequeueInputBuffer(10_000)
                if (inputIndex >= 0) {
                    codec.queueInputBuffer(
                        inputIndex,
                        0,
                        0,
                        bytesWritten * 1_000_000L / (48_000L * 2L),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                    )
                    signaled = true
                }
            }
            // Polls output with a 10 ms wait until the end-of-stream buffer sets ended.
            drain(10_000)
        }
    }

    private fun drain(timeoutUs: Long) {
        while (!ended) {
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                // The muxer needs the track format before start, and this code arrives before any
                // sample data.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    started = true
                }

                // Other negative codes, such as no output yet, end this drain pass.
                index < 0 -> return
                else -> {
                    // Config buffers are skipped because the track format already carries them;
                    // empty buffers hold nothing to write.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        check(started)
                        muxer.writeSampleData(track, checkNotNull(codec.getOutputBuffer(index)), info)
                    }
                    // Every dequeued buffer is released, including the end-of-stream one.
                    ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    codec.releaseOutputBuffer(index, false)
                }
            }
        }
    }

    /**
     * A failing stop is ignored so release still runs, and the muxer is released even if its stop
     * throws.
     */
    override fun close() {
        runCatching { codec.stop() }
        codec.release()
        try {
            if (started) muxer.stop()
        } finally {
            muxer.release()
        }
    }
}
