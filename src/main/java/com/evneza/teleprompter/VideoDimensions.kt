package com.evneza.teleprompter

/** A recorded frame size in pixels. */
data class VideoDimensions(val width: Int, val height: Int)
