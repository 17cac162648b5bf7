/*
 * Wraps a receiver as a no-argument function; invoke casts it to PromptSessionController and calls
 * restartFromBeginning, throwing on any other type.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class RestartFromBeginningRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PromptSessionController::class.java,
    "restartFromBeginning",
    "restartFromBeginning()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PromptSessionController).restartFromBeginning()
    }
}
