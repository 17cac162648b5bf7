/*
 * Wraps a receiver as a no-argument function; invoke casts it to PromptSessionController and calls
 * stop, throwing otherwise.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class StopRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PromptSessionController::class.java,
    "stop",
    "stop()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PromptSessionController).stop()
    }
}
