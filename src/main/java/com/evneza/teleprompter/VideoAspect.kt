package com.evneza.teleprompter

/**
 * The recorded frame shape. [dimensions] picks the encoder's coded size for a
 * chosen short edge.
 */
enum class VideoAspect(
    val label: String,
    val horizontal: Int,
    val vertical: Int,
) {
    PORTRAIT("9:16", 9, 16),

    LANDSCAPE("16:9", 16, 9),

    PORTRAIT_CLASSIC("3:4", 3, 4),

    CLASSIC("4:3", 4, 3),

    SQUARE("1:1", 1, 1),
    ;

    /** Width over height. */
    val ratio: Float get() = horizontal.toFloat() / vertical

    /**
     * The coded size whose short edge is [shortEdge], with the long edge
     * rounded to an even number.
     */
    fun dimensions(shortEdge: Int): VideoDimensions {
        // Truncation happens before rounding, so PORTRAIT at 720 gives 16*720/9 = 1280. An odd
        // result such as 1281 would become 1280.
        fun even(value: Int): Int = value / 2 * 2

        return if (horizontal >= vertical) {
            VideoDimensions(even(horizontal * shortEdge / vertical), shortEdge)
        } else {
            VideoDimensions(shortEdge, even(vertical * shortEdge / horizontal))
        }
    }
}
