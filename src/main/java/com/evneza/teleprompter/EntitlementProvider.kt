/*
 * Answers whether a caller may use a given AsrMode.
 */
package com.evneza.teleprompter

import com.evneza.teleprompter.speech.AsrMode

interface EntitlementProvider {
    fun canUse(mode: AsrMode): Boolean
}
