/*
 * Wraps a receiver as a no-argument function; invoke casts it to PrompterRuntime and calls
 * requestEdit, throwing on other types.
 */
package com.evneza.teleprompter

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestEditRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    PrompterRuntime::class.java,
    "requestEdit",
    "requestEdit()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as PrompterRuntime).requestEdit()
    }
}
