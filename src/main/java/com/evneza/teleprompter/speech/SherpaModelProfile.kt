/*
 * Groups the model identity, file directory, size and availability rules for one recognition mode.
 */
package com.evneza.teleprompter.speech

data class SherpaModelProfile(
    val mode: AsrMode,
    val modelId: String,
    val modelVersion: String,
    val displayName: String,
    val modelDirectory: String,
    val approximateBytes: Long,
    val source: ModelSource,
    val requiresEntitlement: Boolean,
)
