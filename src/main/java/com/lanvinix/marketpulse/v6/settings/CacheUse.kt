/*
 * Holds cache usage per category and sums all five on every read.
 */
package com.lanvinix.marketpulse.v6.settings

internal class CacheUse(
    val images: Long,
    val voices: Long,
    val docs: Long,
    val videos: Long = 0,
    val stories: Long = 0,
) {
    /**
     * Computed on each access rather than stored; videos and stories count zero unless given.
     */
    val total: Long get() = images + voices + docs + videos + stories
}
