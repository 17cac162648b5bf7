package com.evneza.teleprompter.host

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowTextureView

/*
 * Host stand-ins for the phone's media parts, which the JVM host lacks, so that a take is recorded,
 * joined with its sound and saved by the app's own code as on a phone. The muxer writes a file's
 * samples one after another and keeps its tracks and index (what an MP4's header holds) with the
 * host while it runs; the extractor reads back the files the muxer wrote; the recorder writes the
 * video of a dark scene, since the host's camera delivers no frames and its GPU draws none; the
 * preview shows nothing until a frame comes, as on a phone. The microphone's PCM goes through
 * Robolectric's pass-through MediaCodec, so the "AAC" track holds PCM. Enable with
 * `@Config(shadows = [ShadowHostMediaMuxer::class, ShadowHostMediaExtractor::class,
 * ShadowHostMediaRecorder::class, ShadowBlankTextureView::class])`.
 */

/** One sample of a written file: its track, its place in the file, its time and its flags. */
private class Sample(val track: Int, val offset: Long, val size: Int, val timeUs: Long, val flags: Int)

/** What a written file holds besides its samples' bytes: the rotation, the tracks' formats and the index. */
private class MediaTable(val rotation: Int, val formats: List<MediaFormat>, val samples: List<Sample>)

/** The tables of the files the muxer has finished, by absolute path. */
private val written = ConcurrentHashMap<String, MediaTable>()

/** The phone's MP4 muxer: samples go to the file in the order written, their table to [written] at stop. */
@Implements(MediaMuxer::class)
class ShadowHostMediaMuxer {
    private lateinit var path: String
    private lateinit var output: RandomAccessFile
    private val formats = mutableListOf<MediaFormat>()
    private val samples = mutableListOf<Sample>()
    private var rotation = 0

    @Implementation
    fun __constructor__(path: String, format: Int) {
        this.path = File(path).absolutePath
        output = RandomAccessFile(path, "rw").apply { setLength(0) }
    }

    @Implementation
    fun setOrientationHint(degrees: Int) {
        rotation = degrees
    }

    @Implementation
    fun addTrack(format: MediaFormat): Int {
        formats += MediaFormat(format)
        return formats.size - 1
    }

    @Implementation
    fun start() = Unit

    @Implementation
    fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bytes = ByteArray(info.size).also { data.duplicate().position(info.offset).get(it) }
        samples += Sample(track, output.filePointer, info.size, info.presentationTimeUs, info.flags)
        output.write(bytes)
    }

    @Implementation
    fun stop() {
        output.close()
        written[path] = MediaTable(rotation, formats.toList(), samples.toList())
    }

    @Implementation
    fun release() = output.close()
}

/** The phone's media extractor, for the files [ShadowHostMediaMuxer] wrote: the selected tracks' samples in file order. */
@Implements(MediaExtractor::class)
class ShadowHostMediaExtractor {
    private var input: RandomAccessFile? = null
    private var table = MediaTable(0, emptyList(), emptyList())
    private val selected = mutableSetOf<Int>()
    private var current = 0

    @Implementation
    fun setDataSource(path: String) {
        table = written[File(path).absolutePath] ?: throw IOException("Failed to instantiate extractor.")
        input = RandomAccessFile(path, "r")
    }

    @Implementation
    fun getTrackCount(): Int = table.formats.size

    /** The format as written, with what an MP4 extractor reads from the file: the largest sample, a video's rotation. */
    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = MediaFormat(table.formats[index]).apply {
        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, table.samples.filter { it.track == index }.maxOfOrNull { it.size } ?: 0)
        if (table.rotation != 0 && getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")) {
            setInteger(MediaFormat.KEY_ROTATION, table.rotation)
        }
    }

    @Implementation
    fun selectTrack(index: Int) {
        selected += index
        current = nextSelected(0)
    }

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = table.samples.getOrNull(current) ?: return -1
        val bytes = ByteArray(sample.size)
        checkNotNull(input).run { seek(sample.offset); readFully(bytes) }
        buffer.clear().position(offset)
        buffer.put(bytes).limit(offset + sample.size).position(offset)
        return sample.size
    }

    @Implementation
    fun getSampleTime(): Long = table.samples.getOrNull(current)?.timeUs ?: -1L

    @Implementation
    fun getSampleFlags(): Int {
        val sample = table.samples.getOrNull(current) ?: return -1
        return if (sample.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    }

    @Implementation
    fun advance(): Boolean {
        current = nextSelected(current + 1)
        return current < table.samples.size
    }

    @Implementation
    fun release() {
        input?.close()
    }

    private fun nextSelected(from: Int): Int =
        (from until table.samples.size).firstOrNull { table.samples[it].track in selected } ?: table.samples.size
}

/**
 * The phone's camcorder: its encoder makes a video track of the frames drawn on its surface. The
 * host has none to draw, so at stop it writes, through the muxer, what a phone records of a dark
 * scene: a frame each 1/fps second recorded, a key frame each second, each the bit rate's share of
 * bytes, with the orientation hint as the file's rotation.
 */
@Implements(MediaRecorder::class)
class ShadowHostMediaRecorder : ShadowMediaRecorder() {
    private var rotation = 0
    private var startedAt = 0L

    @Implementation
    fun setOrientationHint(degrees: Int) {
        rotation = degrees
    }

    @Implementation
    public override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    public override fun stop() {
        super.stop()
        val frames = (SystemClock.elapsedRealtime() - startedAt) * videoFrameRate / 1000
        val mime = if (videoEncoder == MediaRecorder.VideoEncoder.HEVC) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val format = MediaFormat.createVideoFormat(mime, videoWidth, videoHeight).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, videoFrameRate)
            setInteger(MediaFormat.KEY_BIT_RATE, videoEncodingBitRate)
        }
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer.setOrientationHint(rotation)
        val track = muxer.addTrack(format)
        muxer.start()
        val frame = ByteBuffer.allocate(videoEncodingBitRate / 8 / videoFrameRate)
        val info = MediaCodec.BufferInfo()
        for (index in 0 until frames) {
            val key = if (index % videoFrameRate == 0L) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, frame.capacity(), index * 1_000_000L / videoFrameRate, key)
            muxer.writeSampleData(track, frame, info)
        }
        muxer.stop()
        muxer.release()
    }
}

/**
 * A TextureView before its first frame: on a phone it shows nothing, so what lies under it (the
 * camera screen's black) shows. The host has no hardware layer to draw it from, so it draws as a
 * plain view, with no content.
 */
@Implements(TextureView::class)
class ShadowBlankTextureView : ShadowTextureView() {
    @Implementation
    public override fun getLayerType(): Int = View.LAYER_TYPE_NONE
}
