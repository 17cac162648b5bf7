/*
 * Wraps a receiver as a no-argument function; invoke casts it to PromptSessionController and calls
 * returnToSetup, throwing on any other type.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class ReturnToSetupRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PromptSessionController::class.java,
    "returnToSetup",
    "returnToSetup()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PromptSessionController).returnToSetup()
    }
}
