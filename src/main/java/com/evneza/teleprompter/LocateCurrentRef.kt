/*
 * Wraps a receiver as a no-argument function; invoke casts it to PromptSessionController and calls
 * locateCurrent, throwing on any other type.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class LocateCurrentRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PromptSessionController::class.java,
    "locateCurrent",
    "locateCurrent()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PromptSessionController).locateCurrent()
    }
}
