package com.evneza.teleprompter

import android.graphics.SurfaceTexture
import android.view.TextureView

/** Opens the camera preview when the texture surface becomes available and releases it when destroyed. */
class PreviewSurfaceListener(
    private val activity: CameraPromptActivity,
    private val view: TextureView,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) =
        activity.openPreview(view)

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        // Size changes only recompute the preview transform.
        activity.camera?.updatePreviewTransform()
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    /**
     * Recording stops before the camera closes. Returning true lets the TextureView release the
     * texture.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Cleared first, so nothing treats the camera as usable during teardown.
        activity.ready = false
        if (activity.recording) activity.endRecording()
        activity.opening?.cancel()
        activity.camera?.close()
        activity.camera = null
        return true
    }
}
