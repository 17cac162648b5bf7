/*
 * Wraps a receiver as a no-argument function; invoke casts it to PrompterRuntime and calls
 * closeFloatingSession, throwing on any other type.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseFloatingSessionRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PrompterRuntime::class.java,
    "closeFloatingSession",
    "closeFloatingSession()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PrompterRuntime).closeFloatingSession()
    }
}
