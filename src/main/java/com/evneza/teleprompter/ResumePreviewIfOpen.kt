package com.evneza.teleprompter

/** Resumes the preview of the given engine, if there is one. */
internal suspend fun CameraPromptActivity.resumePreviewIfOpen(camera: PromptCamera?) = camera?.resumePreview()
