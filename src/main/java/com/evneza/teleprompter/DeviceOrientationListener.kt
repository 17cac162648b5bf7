/*
 * Passes the device's rotation, snapped to 90-degree steps, to the activity and its camera, except
 * while recording.
 */
package com.evneza.teleprompter

import android.view.OrientationEventListener

internal class DeviceOrientationListener(
    private val activity: CameraPromptActivity,
) : OrientationEventListener(activity) {
    override fun onOrientationChanged(value: Int) {
        if (value == ORIENTATION_UNKNOWN || activity.recording) return
        // Snap to the nearest multiple of 90 degrees.
        val snapped = ((value + 45) / 90 * 90) % 360
        activity.deviceOrientation = snapped
        activity.camera?.updateOrientation(snapped)
    }
}
