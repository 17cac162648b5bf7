/*
 * Exposes the activity's leave method as a no-argument callback.
 */
package com.evneza.teleprompter

internal fun leaveActivityAction(activity: CameraPromptActivity): () -> Unit = activity::leave
