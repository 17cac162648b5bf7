/*
 * Exposes the controller's locateCurrent method as a no-argument callback.
 */
package com.evneza.teleprompter

internal fun locateCurrentAction(controller: PromptSessionController): () -> Unit = controller::locateCurrent
