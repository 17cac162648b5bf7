/*
 * Provides an EntitlementProvider that allows every AsrMode, exposed to Java through the
 * EntitlementProviderKt class.
 */
@file:JvmName("EntitlementProviderKt")

package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode

val ValidationEntitlementProvider = object : EntitlementProvider {
    override fun canUse(mode: AsrMode): Boolean = true
}
