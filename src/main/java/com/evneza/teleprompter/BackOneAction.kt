/*
 * Exposes the controller's backOne method as a no-argument callback.
 */
package com.evneza.teleprompter

internal fun backOneAction(controller: PromptSessionController): () -> Unit = controller::backOne
