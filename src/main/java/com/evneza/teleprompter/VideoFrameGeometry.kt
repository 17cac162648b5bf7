package com.evneza.teleprompter

import kotlin.math.hypot
import kotlin.math.min

/**
 * Pure geometry shared by preview and camera-to-encoder transforms.
 */
object VideoFrameGeometry {
    /**
     * Returns a centered crop window with [ratio] as (x, y, width, height) in
     * preview pixels.
     */
    fun previewViewport(width: Int, height: Int, ratio: Float): IntArray {
        require(width > 0 && height > 0 && ratio > 0f)
        val cropWidth = min(width, (height * ratio).toInt()).coerceAtLeast(1)
        // For a 1080x1920 preview at 16:9 this gives 1080x607. coerceAtLeast keeps the window
        // non-empty when truncation reaches zero.
        val cropHeight = min(height, (cropWidth / ratio).toInt()).coerceAtLeast(1)
        return intArrayOf(
            (width - cropWidth) / 2,
            (height - cropHeight) / 2,
            cropWidth,
            cropHeight,
        )
    }

    /**
     * Reorders the TL/TR/BL/BR corner pairs of [coordinates] for a rotated
     * encoder surface.
     */
    fun forRotatedEncoder(coordinates: FloatArray): FloatArray {
        // Output TL takes input TR, TR takes BR, BL takes TL and BR takes BL. That is a quarter
        // turn of the corners.
        val source = intArrayOf(1, 3, 0, 2)
        return FloatArray(8) { index ->
            val sourceIndex = source[index / 2] * 2 + index % 2
            coordinates[sourceIndex]
        }
    }

    /**
     * Computes the center-cropped source-buffer coordinates that make a camera
     * texture fill the output without distortion. The returned array uses TL,
     * TR, BL, BR pairs in normalized texture space.
     */
    fun coordinates(width: Int, height: Int, rotation: Int, outputRatio: Float, mirror: Boolean): FloatArray =
        coordinates(width.toFloat(), height.toFloat(), rotation, outputRatio, mirror)

    /**
     * Maps the content selected by [matrix] into an upright preview and
     * composes it with a later [deviceRotation].
     */
    fun producerCoordinates(
        width: Int,
        height: Int,
        matrix: FloatArray,
        deviceRotation: Int,
        outputRatio: Float,
        mirror: Boolean,
    ): FloatArray {
        // Scaling the matrix column by the buffer size gives the upright width. Rotated content
        // swaps which buffer side lands here.
        val uprightWidth = hypot(
            (matrix[0] * width).toDouble(),
            (matrix[1] * height).toDouble(),
        ).toFloat()
        val uprightHeight = hypot(
            (matrix[4] * width).toDouble(),
            (matrix[5] * height).toDouble(),
        ).toFloat()
        // The code treats a positive determinant of the upper-left 2x2 of the matrix as mirroring,
        // and flips x back after the crop.
        val uprightMirrored = matrix[0] * matrix[5] - matrix[1] * matrix[4] > 0f
        return coordinates(uprightWidth, uprightHeight, deviceRotation, outputRatio, mirror).also { corners ->
            if (uprightMirrored) {
                for (index in corners.indices step 2) corners[index] = 1f - corners[index]
            }
        }
    }

    /**
     * Crops the unit square to [outputRatio], optionally mirrors it, and
     * rotates it by [rotation] degrees.
     */
    private fun coordinates(
        width: Float,
        height: Float,
        rotation: Int,
        outputRatio: Float,
        mirror: Boolean,
    ): FloatArray {
        require(width > 0f && height > 0f && outputRatio > 0f)
        require(rotation in listOf(0, 90, 180, 270))
        // Quarter turns swap the sides before the ratios are compared.
        val sourceRatio = if (rotation % 180 == 0) width / height else height / width
        // One scale is always 1 and the other at most 1. For a 16:9 source into a 9:16 output,
        // horizontal is 0.5625/1.78 ≈ 0.32 and vertical is 1.
        val horizontalScale = min(1f, outputRatio / sourceRatio)
        val verticalScale = min(1f, sourceRatio / outputRatio)
        val source = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        return FloatArray(8).also { result ->
            for (index in result.indices step 2) {
                // The mirror is applied before rotation, so it flips along the source x axis.
                val sourceX = if (mirror) 1f - source[index] else source[index]
                val x = (sourceX - 0.5f) * horizontalScale + 0.5f
                val y = (source[index + 1] - 0.5f) * verticalScale + 0.5f
                when (rotation) {
                    0 -> {
                        result[index] = x
                        result[index + 1] = y
                    }

                    90 -> {
                        result[index] = 1f - y
                        result[index + 1] = x
                    }

                    180 -> {
                        result[index] = 1f - x
                        result[index + 1] = 1f - y
                    }

                    else -> {
                        result[index] = y
                        result[index + 1] = 1f - x
                    }
                }
            }
        }
    }
}
