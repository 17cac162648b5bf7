/*
 * Wraps a receiver as a no-argument function; invoke casts it to MainActivity and calls
 * checkForUpdates, throwing on other types.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class CheckForUpdatesRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "checkForUpdates",
    "checkForUpdates()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as MainActivity).checkForUpdates()
    }
}
