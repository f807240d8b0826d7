package com.lanvinix.marketpulse.v6.media

/**
 * Which media flavour a URL is — decides the cache directory and the grace period.
 */
enum class MediaKind(val dir: String, val graceMs: Long) {
    /**
     * Only video has a grace period, of 15 seconds.
     */
    VIDEO("video", 15_000),
    VOICE("voice", 0),
    STORY("story", 0),
}
