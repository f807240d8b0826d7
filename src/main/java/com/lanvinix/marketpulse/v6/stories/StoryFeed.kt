/*
 * Snapshot of a story feed: postable targets, per-chat groups, limits, server time and an optional
 * brand.
 */
package com.lanvinix.marketpulse.v6.stories

data class StoryFeed(
    val userId: String?,
    val canPostTo: List<StoryTarget>,
    val groups: List<StoryGroup>,
    val limits: StoryLimits,
    val serverTime: Long,
    val brand: StoryBrand? = null,
)
