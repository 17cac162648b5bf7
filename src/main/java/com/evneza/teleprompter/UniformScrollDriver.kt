/*
 * Moves a reading position through text segments at a constant characters-per-second rate. start()
 * seeds the state and launches a coroutine that calls tick() about every 20 ms. tick() measures
 * real elapsed time through clockNanos, so delay jitter does not change the effective speed.
 * Overflow carries into following segments. Reaching the end reports the last segment as fully
 * read, stops, then calls onFinished.
 */
package com.evneza.teleprompter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UniformScrollDriver(
    private val scope: CoroutineScope,
    private val segments: List<String>,
    private val clockNanos: () -> Long,
    private val onProgress: (UniformProgress) -> Unit,
    private val onFinished: () -> Unit = {},
) {
    private var job: Job? = null
    private var speedCharsPerSecond = 5f
    private var lastTickNanos = 0L
    // Fractional position inside the current segment; progress.readCharacters is its floor.
    private var exactCharacters = 0.0
    private var progress = UniformProgress(0, 0)

    fun start(speedCharsPerSecond: Float, from: UniformProgress) {
        stop()
        if (segments.isEmpty()) {
            onFinished()
            return
        }

        // start allows a speed of 0, which holds the position still, while updateSpeed clamps to
        // 1..12.
        this.speedCharsPerSecond = speedCharsPerSecond.coerceAtLeast(0f)
        val segmentIndex = from.segmentIndex.coerceIn(segments.indices)
        progress = UniformProgress(
            segmentIndex = segmentIndex,
            readCharacters = from.readCharacters.coerceAtLeast(0),
        )
        lastTickNanos = clockNanos()
        // Capping the fraction below 1 keeps the integer part of exactCharacters equal to
        // readCharacters.
        exactCharacters = progress.readCharacters + from.fraction.coerceIn(0.0, 0.999_999_999)

        job = scope.launch {
            while (isActive) {
                delay(20)
                tick()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun updateSpeed(speed: Float) {
        // Ticking first charges the time elapsed so far at the old speed before the new speed
        // applies.
        if (job?.isActive == true) tick()
        speedCharsPerSecond = speed.coerceIn(1f, 12f)
    }

    private fun tick() {
        val currentNanos = clockNanos()
        // A clock going backwards counts as zero elapsed time instead of moving the position back.
        val elapsedSeconds = (currentNanos - lastTickNanos).coerceAtLeast(0L) / 1_000_000_000.0
        lastTickNanos = currentNanos
        var characters = exactCharacters + elapsedSeconds * speedCharsPerSecond

        // Carry overflow into following segments; the small epsilon absorbs floating-point error.
        var segmentIndex = progress.segmentIndex
        // Example with segments "abc","de" at index 0 and characters 3.5: 3.5 >= 3 leaves 0.5 at
        // index 1, and 0.5 < 2 stops the loop. Empty segments are skipped because 0 >= 0.
        while (segmentIndex < segments.size && characters + 0.000_000_1 >= segments[segmentIndex].length) {
            characters = (characters - segments[segmentIndex].length).coerceAtLeast(0.0)
            segmentIndex += 1
        }

        if (segmentIndex >= segments.size) {
            progress = UniformProgress(segments.lastIndex, segments.last().length)
            onProgress(progress)
            stop()
            onFinished()
            return
        }

        exactCharacters = characters
        // The epsilon makes a value like 2.9999999999 count as 3 characters, not 2.
        val readCharacters = (characters + 0.000_000_1).toInt().coerceAtLeast(0)
        val residual = characters - readCharacters
        progress = UniformProgress(
            segmentIndex = segmentIndex,
            readCharacters = readCharacters,
            fraction = if (residual < 0.000_000_1) 0.0 else residual,
        )
        onProgress(progress)
    }
}
