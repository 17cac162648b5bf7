/*
 * Robolectric tests of the camera prompt screen and its recording pipeline. Each test first resets
 * process-wide state through ComposeTestKit. It then either opens CameraPromptActivity or calls
 * the capability, settings, frame-geometry and RecordedMovie helpers directly. Results are checked
 * against Robolectric shadows of permissions, the main looper, MediaExtractor and the content
 * resolver. Tests that open the preview or read capabilities call registerCamerasAndEncoder first.
 * Tests that assemble or publish a take first register extractor tracks and resolver output
 * streams for the exact paths and row ids the code will use.
 */
package com.evneza.teleprompter

import android.Manifest
import android.content.ContentValues
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.media.MediaRecorder
import android.provider.MediaStore
import android.util.Range
import android.util.Size
import android.view.OrientationEventListener
import com.evneza.teleprompter.host.registerCamerasAndEncoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CameraPromptTest {
    /**
     * Runs before every test, so runtime and dispatcher state left by an earlier test in the same
     * class loader can't change this test's result.
     */
    @Before
    fun freshProcess() = ComposeTestKit.freshProcess()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Grants both permissions on the application shadow before the activity is built, so setup()
     * already sees them. idle() then drains the main looper so the first composition has run
     * before the test reads the screen.
     */
    private fun openScreen(granted: Boolean = true): CameraPromptActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(CameraPromptActivity::class.java).setup().get().also { ComposeTestKit.idle() }
    }

    /**
     * Every mode shares a 1920x1080 input and a fixed exposure range of fps..fps, so test modes
     * differ only in aspect, quality and fps.
     */
    private fun mode(aspect: VideoAspect, quality: VideoQuality, fps: Int) =
        CameraVideoMode(aspect, quality, fps, Size(1920, 1080), Range(fps, fps))

    @Test
    fun openingTheScreenTakesTheSharedScriptAndModeAndAsksForCameraAndMicrophone() {
        // Without grants, the activity itself requests the permissions and shows the grant button
        // instead of a preview.
        val activity = openScreen(granted = false)
        assertEquals(PrompterRuntime.controller.currentScript, activity.controller.currentScript)
        assertEquals(PrompterRuntime.controller.state.value.sessionMode, activity.currentPromptState.sessionMode)
        // Order matters here: CAMERA is expected before RECORD_AUDIO in the single request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked)
        assertTrue("允许权限" in ComposeTestKit.texts())
    }

    @Test
    fun previewOpensTheFrontLensAndShowsTheRendererErrorInsteadOfCrashing() {
        registerCamerasAndEncoder(app)
        val activity = openScreen()
        val view = checkNotNull(activity.textureView)
        // The host never creates the view's surface by itself; this is what the system delivers.
        view.setSurfaceTexture(SurfaceTexture(0))
        // Invokes the listener by hand with a portrait 1080x1920 surface, which starts the preview
        // path.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 1080, 1920)
        ComposeTestKit.idle()
        // Past the lens lookup and capability probe, the renderer's EGL setup is what fails here.
        val error = checkNotNull(activity.cameraError)
        assertTrue(error, "EGL" in error)
        // The capability probe writes a per-lens report, and its line for portrait 1080P at 30 fps
        // must say the mode was accepted.
        assertTrue(File(app.filesDir, "camera-capabilities-front.txt").readText().contains("9:16/1080P/30 accepted"))
        // After the renderer fails, neither flag stays set, so the screen is not left waiting.
        assertFalse(activity.ready || activity.busy)
        assertTrue(error in ComposeTestKit.texts())
    }

    @Test
    fun capabilitiesListWhatTheLensAndEncoderRecordAndFlipPicksTheOtherLens() {
        registerCamerasAndEncoder(app)
        val front = CameraVideoCapabilities.read(app, frontFacing = true)
        // The front lens is id "1" with sensor rotation 270, and the back lens is "0" with 90.
        assertEquals("1" to 270, front.id to front.sensorRotation)
        // Only 30 fps has an AE range; 4K has no camera size and no encoder level.
        assertTrue(front.modes.all { it.fps == 30 && it.quality != VideoQuality.UHD })
        val portrait = front.modes.single { it.aspect == VideoAspect.PORTRAIT && it.quality == VideoQuality.FULL_HD }
        assertEquals(Size(1920, 1080), portrait.input)
        assertEquals(Range(30, 30), portrait.exposureRange)
        assertEquals(MediaRecorder.VideoEncoder.H264, portrait.encoder)
        // Two qualities for every aspect, each at 30 fps only.
        assertEquals(VideoAspect.entries.size * 2, front.modes.size)
        val back = CameraVideoCapabilities.read(app, frontFacing = false)
        assertEquals(Triple("0", 90, false), Triple(back.id, back.sensorRotation, back.front))
    }

    @Test
    fun settingsChipsStepToTheNextAvailableValueAndPersist() {
        val caps = CameraVideoCapabilities(
            "1", 270, true, false,
            listOf(
                mode(VideoAspect.PORTRAIT, VideoQuality.HD, 30),
                mode(VideoAspect.PORTRAIT, VideoQuality.HD, 60),
                mode(VideoAspect.PORTRAIT, VideoQuality.FULL_HD, 30),
                mode(VideoAspect.LANDSCAPE, VideoQuality.HD, 30),
            ),
        )
        val start = CameraVideoSettings(VideoAspect.PORTRAIT, VideoQuality.HD, 30, mirror = true)
        // With only portrait and landscape modes present, stepping the aspect wraps around:
        // PORTRAIT → LANDSCAPE → PORTRAIT, keeping quality, fps and mirror.
        assertEquals(start.copy(aspect = VideoAspect.LANDSCAPE), caps.nextAspect(start))
        assertEquals(start, caps.nextAspect(caps.nextAspect(start)))
        // Portrait offers HD and FULL_HD, so the step from HD lands on FULL_HD.
        assertEquals(start.copy(quality = VideoQuality.FULL_HD), caps.nextQuality(start))
        // Portrait HD has 30 and 60 fps, so fps cycles 30 → 60 → 30.
        assertEquals(start.copy(fps = 60), caps.nextFps(start))
        assertEquals(start, caps.nextFps(start.copy(fps = 60)))
        // Saving the stepped settings and loading them back must give the same value, mirror
        // included.
        caps.nextFps(start).save(app)
        assertEquals(start.copy(fps = 60), CameraVideoSettings.load(app))
    }

    @Test
    fun resolvePrefersExactThenNearestQualityOfTheSameAspectThenAnyMode() {
        val caps = CameraVideoCapabilities(
            "0", 90, false, false,
            listOf(
                mode(VideoAspect.LANDSCAPE, VideoQuality.HD, 60),
                mode(VideoAspect.PORTRAIT, VideoQuality.HD, 60),
                mode(VideoAspect.PORTRAIT, VideoQuality.FULL_HD, 30),
            ),
        )
        val wanted = CameraVideoSettings(VideoAspect.PORTRAIT, VideoQuality.HD, 60, mirror = true)
        // An exact match is returned unchanged.
        assertEquals(wanted, caps.resolve(wanted))
        // Quality outranks fps: 4K/60 lands on 1080P/30 rather than 720P/60.
        assertEquals(wanted.copy(quality = VideoQuality.FULL_HD, fps = 30), caps.resolve(wanted.copy(quality = VideoQuality.UHD)))
        // No mode is square, so resolve falls back to another aspect. Landscape 720P/60 keeps the
        // wanted quality and fps.
        assertEquals(wanted.copy(aspect = VideoAspect.LANDSCAPE), caps.resolve(wanted.copy(aspect = VideoAspect.SQUARE)))
        // With no modes at all, resolve throws IllegalStateException rather than inventing one.
        assertThrows(IllegalStateException::class.java) { caps.copy(modes = emptyList()).resolve(wanted) }
    }

    @Test
    fun frameGeometryCropsCentredRotatesByQuarterTurnsAndMirrors() {
        // A 16:9 picture in a 1080x1920 view is 1080 wide and 1080 / (16/9) = 607.5 tall, stored
        // as 607. It is centred at y = (1920 − 607.5) / 2 ≈ 656, so the result is x, y, width,
        // height.
        assertArrayEquals(intArrayOf(0, 656, 1080, 607), VideoFrameGeometry.previewViewport(1080, 1920, 16f / 9f))
        // For a portrait aspect, the given 720 is the short side: 720x1280.
        assertEquals(VideoDimensions(720, 1280), VideoAspect.PORTRAIT.dimensions(720))
        // With a 90° sensor and a crop of the same shape, the whole 0..1 square is used; only the
        // corner order changes. forRotatedEncoder gives another order of the same corners.
        val quarter = VideoFrameGeometry.coordinates(1920, 1080, 90, 9f / 16f, false)
        assertArrayEquals(floatArrayOf(1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f), quarter, 1e-4f)
        assertArrayEquals(floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f), VideoFrameGeometry.forRotatedEncoder(quarter), 1e-4f)
        // A 16:9 frame cropped to 9:16 keeps the middle 0.316 of its width, mirrored.
        val mirrored = VideoFrameGeometry.coordinates(1920, 1080, 0, 9f / 16f, true)
        // Crop width: (9/16) / (1920/1080) ≈ 0.316 of the frame, so the edges are at (1 − 0.316) /
        // 2 ≈ 0.342 and 0.658. Mirroring swaps them, putting 0.658 first.
        assertEquals(0.658f, mirrored[0], 1e-3f)
        assertEquals(0.342f, mirrored[2], 1e-3f)
        // A rotation that is not a quarter turn is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VideoFrameGeometry.coordinates(1920, 1080, 37, 1f, false) }
    }

    @Test
    fun orientationSnapsToQuarterTurnsIgnoresUnknownAndFreezesWhileRecording() {
        val activity = openScreen()
        val listener = DeviceOrientationListener(activity)
        // Raw degrees snap to the nearest quarter turn, with 45 as the boundary (37 → 0, 46 → 90).
        // 350 wraps past 360 back to 0.
        listOf(37 to 0, 46 to 90, 200 to 180, 350 to 0, 260 to 270).forEach { (raw, snapped) ->
            listener.onOrientationChanged(raw)
            assertEquals("$raw°", snapped, activity.deviceOrientation)
        }
        // An unknown reading leaves the last snapped value (270) in place.
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN)
        assertEquals(270, activity.deviceOrientation)
        // While recording, readings are ignored, so one take keeps one orientation.
        activity.recording = true
        listener.onOrientationChanged(90)
        assertEquals(270, activity.deviceOrientation)
    }

    /** Registers one-sample video and audio tracks for the host's MediaExtractor. */
    private fun registerTracks(video: File, audio: File) {
        // The rotation key lets assemble copy the orientation hint into the output.
        val videoFormat = MediaFormat.createVideoFormat("video/avc", 720, 1280).apply { setInteger(MediaFormat.KEY_ROTATION, 90) }
        // Each track holds a single sample whose bytes spell a word, so the output file's text
        // shows which samples were written.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), videoFormat, "VIDEO".toByteArray())
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(audio.path),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1),
            "AUDIO".toByteArray(),
        )
    }

    @Test
    fun assemblingShiftsAudioByTheOriginsAndDropsWhatFallsBeforeTheFirstFrame() {
        val folder = File(app.filesDir, "take").apply { mkdirs() }
        val video = File(folder, "video.mp4")
        val audio = File(folder, "live-audio.m4a")
        registerTracks(video, audio)
        val output = File(folder, "finished.mp4")
        // The host's samples all sit at 0 µs: audio starting 1 s after the video keeps its sample.
        RecordedMovie.assemble(video, File(folder, "microphone.pcm"), 2_000_000_000L, 1_000_000_000L, output, audio)
        assertEquals("VIDEOAUDIO", output.readText())
        // Audio starting 1 s before the first frame lands at -1 s and is cut.
        RecordedMovie.assemble(video, File(folder, "microphone.pcm"), 1_000_000_000L, 2_000_000_000L, output, audio)
        // The video sample, shifted by 0, is still written; only the audio sample at −1,000,000 µs
        // is dropped.
        assertEquals("VIDEO", output.readText())
    }

    @Test
    fun publishingInsertsAPendingVideoInTheAlbumThenReleasesItAndRemovesTheRowOnFailure() {
        val resolver = shadowOf(app.contentResolver)
        val file = File(app.filesDir, "finished.mp4").apply { writeText("MOVIE") }
        val written = ByteArrayOutputStream()
        // The first inserted row is expected at id 1, so its output stream is registered in
        // advance to capture the copied bytes.
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), written)
        val uri = RecordedMovie.publish(app, file)
        assertEquals("1", uri.lastPathSegment)
        assertEquals("MOVIE", written.toString())
        val values: ContentValues = resolver.insertStatements.single().contentValues
        // The relative path and pending flag show the API 29+ branch ran. The single later update
        // clears the pending flag once the bytes are in.
        assertEquals("Movies/口播提词器", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertEquals(1, values.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))

        // This stream fails on its first byte. publish must rethrow the IOException and delete the
        // row it inserted, id 2.
        val failing = object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), failing)
        assertThrows(IOException::class.java) { RecordedMovie.publish(app, file) }
        assertEquals("2", resolver.deletedUris.single().lastPathSegment)
    }

    @Test
    fun savingReportsAFailedTakeKeepingItsFilesAndPublishesAGoodOneThenClearsThem() {
        val activity = openScreen()
        val folder = File(app.filesDir, "recordings/take").apply { mkdirs() }
        // 1920 zero bytes of 48 kHz mono 16-bit PCM is 960 samples, i.e. 20 ms.
        val pcm = File(folder, "microphone.pcm").apply { writeBytes(ByteArray(1920)) }
        var saved = 0
        // Set beforehand so the test can see saveRecording clear it on failure.
        activity.busy = true
        // With a stop error, saving shows the retry message, keeps the take's files, publishes
        // nothing and still runs the callback once.
        runBlocking { activity.saveRecording(RecordingAudio(pcm), IllegalStateException("stop failed"), folder, null, { saved++ }, 0L) }
        assertEquals("录制时间太短或相机中断，请重试", activity.cameraError)
        assertTrue(pcm.exists())
        assertNull(activity.savedUri)
        assertEquals(1 to false, saved to activity.busy)

        // Tracks are registered under the names assemble uses in the take folder, and row 1 gets a
        // writable stream, so the second save can assemble and publish.
        registerTracks(File(folder, "video.mp4"), File(folder, "encoded-audio.m4a"))
        shadowOf(app.contentResolver).registerOutputStream(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(),
            ByteArrayOutputStream(),
        )
        activity.cameraError = null
        runBlocking { activity.saveRecording(RecordingAudio(pcm), null, folder, null, { saved++ }, 0L) }
        assertNull(activity.cameraError)
        assertEquals("已保存到相册 · 口播提词器", activity.message)
        assertNotNull(activity.savedUri)
        // A successful save removes the whole take folder. The callback runs on both outcomes, so
        // the counter reaches 2.
        assertFalse(folder.exists())
        assertEquals(2, saved)
    }
}
