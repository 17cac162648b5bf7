package com.evneza.teleprompter

/**
 * The coded quality of the recording. [shortEdge] is the smaller side of the
 * coded frame (so 1080P is 1920×1080 in landscape, 1080×1920 in portrait);
 * [bitrate] is the target bitrate.
 */
enum class VideoQuality(val label: String, val shortEdge: Int, val bitrate: Int) {
    HD("720P", 720, 6_000_000),
    FULL_HD("1080P", 1080, 12_000_000),
    /**
     * UHD has four times the pixels of FULL_HD but about 3.3 times its bitrate.
     */
    UHD("4K", 2160, 40_000_000),
}
