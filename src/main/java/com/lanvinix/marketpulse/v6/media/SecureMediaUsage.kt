package com.lanvinix.marketpulse.v6.media

/**
 * The media cache's usage per kind of media; total is their sum.
 */
data class SecureMediaUsage(
    val videos: Long,
    val voices: Long,
    val stories: Long,
) {
    /**
     * This is recomputed on each read; for example, 10 + 20 + 5 gives 35.
     */
    val total: Long get() = videos + voices + stories
}
