/*
 * Finishes a recording by stopping audio, publishing the file off the main thread, then deleting
 * the working folder. Failures become cameraError, and the finally block restores preview,
 * controller and busy state before afterSave.
 */
package com.evneza.teleprompter

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun CameraPromptActivity.saveRecording(
    audio: RecordingAudio,
    stopFailure: Throwable?,
    folder: File,
    engine: PromptCamera?,
    afterSave: () -> Unit,
    origin: Long,
) {
    try {
        audio.stop()
        microphone = null
        // Raised after audio.stop, so the microphone is released even for a failed take.
        stopFailure?.let {
            throw IllegalStateException("录制时间太短或相机中断，请重试")
        }
        message = "正在保存到相册…"
        savedUri = withContext(Dispatchers.IO) {
            publishRecording(folder, audio, origin)
        }
        message = if (audio.failure == null) "已保存到相册 · 口播提词器" else "录音受干扰，已保存片段，请检查声音"
        // Reached only after publishing succeeds, so a failed save leaves the files in place.
        folder.listFiles()?.forEach { it.delete() }
        folder.delete()
    } catch (failure: Throwable) {
        cameraError = failure.message ?: "保存失败，录制文件已保留"
    } finally {
        // Resumes only the engine that is still current, capped at five seconds with errors
        // swallowed.
        if (visible && camera === engine) runCatching {
            withTimeout(5000L) { resumePreviewIfOpen(engine) }
        }
        if (!isDestroyed) controller.prepare()
        busy = false
        if (visible && camera == null) textureView?.takeIf { it.isAvailable }?.let(::openPreview)
        afterSave()
        if (isDestroyed) work.cancel()
    }
}
