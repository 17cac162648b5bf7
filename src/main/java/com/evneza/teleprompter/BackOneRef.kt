/*
 * Wraps a receiver as a no-argument function; invoke casts it to PromptSessionController and calls
 * backOne, throwing on other types.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class BackOneRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PromptSessionController::class.java,
    "backOne",
    "backOne()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PromptSessionController).backOne()
    }
}
