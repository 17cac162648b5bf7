/*
 * Reading position: segment index, whole characters read in it, and a sub-character remainder.
 */
package com.evneza.teleprompter

data class UniformProgress(
    val segmentIndex: Int,
    val readCharacters: Int,
    val fraction: Double = 0.0,
)
