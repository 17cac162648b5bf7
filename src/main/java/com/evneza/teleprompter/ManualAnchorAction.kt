/*
 * Exposes the controller's manualAnchor method as a callback taking one Int.
 */
package com.evneza.teleprompter

internal fun manualAnchorAction(controller: PromptSessionController): (Int) -> Unit = controller::manualAnchor
