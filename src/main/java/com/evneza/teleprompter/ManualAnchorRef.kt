/*
 * Wraps a receiver as a one-argument function taking an Int, which invoke passes to
 * PromptSessionController.manualAnchor after a cast.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class ManualAnchorRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    PromptSessionController::class.java,
    "manualAnchor",
    "manualAnchor(I)V",
    0,
),
    Function1<Int, Any?> {
    override fun invoke(p1: Int) {
        (receiver as PromptSessionController).manualAnchor(p1)
    }
}
