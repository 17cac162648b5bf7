/*
 * Polls every 250 ms while this audio source belongs to the active recording, updates the elapsed
 * whole seconds since the video origin, and ends the recording on an audio or render failure.
 */
package com.evneza.teleprompter

import android.os.SystemClock
import kotlinx.coroutines.delay

internal suspend fun watchRecording(activity: CameraPromptActivity, audio: RecordingAudio, engine: PromptCamera) {
    if (!activity.recording || activity.microphone !== audio) return
    while (true) {
        delay(250); activity.elapsed = (SystemClock.elapsedRealtimeNanos() - engine.videoOriginNanos) / 1_000_000_000L
        (audio.failure ?: engine.renderFailure)?.let { activity.message = it.message ?: "录音中断"; activity.endRecording() }
        // Exits once recording stops or another microphone has replaced this one.
        if (!activity.recording || activity.microphone !== audio) return
    }
}
