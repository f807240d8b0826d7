package com.lanvinix.marketpulse.v6.stories

/** Stories grouped by chat. */
data class StoryGroup(
    val chat: String,
    val title: String?,
    val canPost: Boolean,
    val stories: List<Story>,
)
