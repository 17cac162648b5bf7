/*
 * Distinguishes a bundled model from a downloaded one with two values.
 */
package com.evneza.teleprompter.speech

enum class ModelSource {
    BUNDLED,
    DOWNLOADED
}
