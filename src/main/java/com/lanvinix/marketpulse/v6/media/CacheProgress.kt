package com.lanvinix.marketpulse.v6.media

/**
 * Download state of a media item.
 *
 * totalBytes is 0 when the length is unknown.
 */
data class CacheProgress(
    val cachedBytes: Long,      // bytes resident in the cache
    val totalBytes: Long,       // total length, 0 when unknown
    val waiting: Boolean = false,
    val offline: Boolean = false,
    val complete: Boolean = false,
    // The play cursor and the buffered frontier.
    val readPosition: Long = 0L,
    val bufferedEnd: Long = 0L,
    val failed: Boolean = false,
) {
    /** The buffered frontier as a fraction of the total, clamped to [0,1]; 0 when the total is unknown. */
    fun bufferedFraction(): Float =
        if (totalBytes > 0) (bufferedEnd.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
}
