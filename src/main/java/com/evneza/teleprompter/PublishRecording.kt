/*
 * Combines the folder's video and raw microphone files into finished.mp4, publishes that file, and
 * returns the resulting Uri.
 */
package com.evneza.teleprompter

import android.net.Uri
import java.io.File

internal fun CameraPromptActivity.publishRecording(folder: File, audio: RecordingAudio, origin: Long): Uri {
        val finished = folder.resolve("finished.mp4")
        // Encoded audio is passed only when encodedReady is set; otherwise null goes in.
        RecordedMovie.assemble(
            folder.resolve("video.mp4"), folder.resolve("microphone.pcm"), audio.originNanos, origin, finished,
            encodedAudio = audio.takeIf { it.encodedReady }?.encodedAudio,
        )
        return RecordedMovie.publish(applicationContext, finished)
    }
