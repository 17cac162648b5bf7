/*
 * Defines four named tracking states: tracking, uncertain, silent and lost.
 */
package com.evneza.teleprompter.alignment

enum class TrackingState {
    TRACKING,
    UNCERTAIN,
    SILENT,
    LOST
}
