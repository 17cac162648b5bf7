package com.evneza.teleprompter

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.nio.ByteBuffer

/**
 * Joins a take's video and microphone audio into one MP4 and publishes it to the gallery.
 */
internal object RecordedMovie {
    /** The gallery album: a folder under Movies. */
    private const val ALBUM = "口播提词器"

    /**
     * Copies the video track of [video], keeping its rotation, and an AAC track into [output]. The
     * AAC comes from [encodedAudio] when given, else from encoding [microphonePcm] (48 kHz mono
     * 16-bit). Audio times are shifted by the audio origin minus the video origin, so both start
     * in step; audio that falls before the first video frame is dropped.
     */
    fun assemble(
        video: File,
        microphonePcm: File,
        audioOriginNanos: Long,
        videoOriginNanos: Long,
        output: File,
        encodedAudio: File? = null,
    ) {
        // The raw PCM goes through the same encoder the live path uses, then is copied like it.
        val audio = encodedAudio ?: File(output.parentFile, "encoded-audio.m4a").also { encoded ->
            LiveAacEncoder(encoded).use { encoder ->
                microphonePcm.forEachBlock(8192) { bytes, size -> encoder.write(bytes.copyOf(size)) }
                encoder.finish()
            }
        }
        val videoSource = MediaExtractor().apply { setDataSource(video.path) }
        val audioSource = MediaExtractor().apply { setDataSource(audio.path) }
        // The extractors are already open when the muxer fails to open its file, so they are released here.
        val muxer = runCatching { MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
            .onFailure { videoSource.release(); audioSource.release() }.getOrThrow()
        try {
            val videoFormat = selectTrack(videoSource, "video/")
            val audioFormat = selectTrack(audioSource, "audio/")
            // MediaRecorder stores the orientation hint as the track's rotation.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
            }
            val videoTrack = muxer.addTrack(videoFormat)
            val audioTrack = muxer.addTrack(audioFormat)
            muxer.start()
            copySamples(videoSource, videoFormat, muxer, videoTrack, 0L)
            copySamples(audioSource, audioFormat, muxer, audioTrack, (audioOriginNanos - videoOriginNanos) / 1_000L)
            muxer.stop()
        } finally {
            muxer.release()
            videoSource.release()
            audioSource.release()
        }
    }

    private fun selectTrack(source: MediaExtractor, mimePrefix: String): MediaFormat {
        val index = (0 until source.trackCount).first {
            source.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith(mimePrefix)
        }
        source.selectTrack(index)
        return source.getTrackFormat(index)
    }

    /** Writes every sample of the selected track at its time plus [shiftUs], skipping those below zero. */
    private fun copySamples(source: MediaExtractor, format: MediaFormat, muxer: MediaMuxer, track: Int, shiftUs: Long) {
        val size = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            4 shl 20
        }
        val buffer = ByteBuffer.allocate(size)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val read = source.readSampleData(buffer, 0)
            if (read < 0) return
            val timeUs = source.sampleTime + shiftUs
            if (timeUs >= 0) {
                val key = source.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, read, timeUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(track, buffer, info)
            }
            buffer.clear()
            if (!source.advance()) return
        }
    }

    /**
     * Inserts [file] into the gallery's videos under Movies/口播提词器. From API 29 the row stays
     * pending until the bytes are written; before that it names a file in the public Movies folder
     * (hence the storage permission there). A failed copy removes the row.
     */
    fun publish(context: Context, file: File): Uri {
        val resolver = context.contentResolver
        val name = "口播提词_${System.currentTimeMillis()}.mp4"
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$ALBUM")
            values.put(MediaStore.Video.Media.IS_PENDING, 1)
        } else {
            @Suppress("DEPRECATION")
            val album = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), ALBUM)
            album.mkdirs()
            @Suppress("DEPRECATION")
            values.put(MediaStore.Video.Media.DATA, File(album, name).path)
        }
        val uri = checkNotNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)) { "无法写入相册" }
        try {
            checkNotNull(resolver.openOutputStream(uri)) { "无法写入相册" }.use { output ->
                file.inputStream().use { it.copyTo(output) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
            }
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
        return uri
    }
}
