/*
 * Describes one media file; duration and dimensions may be absent.
 */
package com.lanvinix.marketpulse.v6.stories

data class StoryMedia(
    val path: String,
    val size: Long,
    val mime: String,
    val durationSec: Double?,
    val width: Int?,
    val height: Int?,
)
