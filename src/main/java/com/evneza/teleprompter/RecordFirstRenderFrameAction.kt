/*
 * Exposes the controller's recordFirstRenderFrame method as a callback taking two Longs.
 */
package com.evneza.teleprompter

internal fun recordFirstRenderFrameAction(controller: PromptSessionController): (Long, Long) -> Unit =
    controller::recordFirstRenderFrame
