package com.evneza.teleprompter.host

import android.media.AudioRecordingConfiguration
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host fill for SDK 35: `AudioRecord.getActiveRecordingConfiguration()` (the app's
 * `isClientSilenced` poll) asks the audio service for its recording configurations, which
 * Robolectric's stand-in service answers with null, so the platform's lookup throws a
 * NullPointerException. Here the lookup finds no configuration, as on a device where the client
 * is not being recorded by the system's policy. Enable with `@Config(shadows = [...])`.
 */
@Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
class ShadowAudioRecordingMonitorImpl {
    @Implementation
    fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null
}
