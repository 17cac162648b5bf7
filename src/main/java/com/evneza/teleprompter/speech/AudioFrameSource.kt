/*
 * Supplies PCM frames as a flow; it must be closed when done.
 */
package com.evneza.teleprompter.speech

import kotlinx.coroutines.flow.Flow

interface AudioFrameSource : AutoCloseable {
    fun frames(): Flow<PcmFrame>
}
