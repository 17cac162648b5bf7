/*
 * Wraps a receiver as a two-argument function over Long values; invoke casts it to
 * PromptSessionController and forwards both, in order, to recordFirstRenderFrame.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class RecordFirstRenderFrameRef(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    PromptSessionController::class.java,
    "recordFirstRenderFrame",
    "recordFirstRenderFrame(JJ)V",
    0,
),
    Function2<Long, Long, Any?> {
    override fun invoke(
        p1: Long,
        p2: Long,
    ) {
        (receiver as PromptSessionController).recordFirstRenderFrame(p1, p2)
    }
}
