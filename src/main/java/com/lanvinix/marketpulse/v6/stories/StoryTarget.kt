package com.lanvinix.marketpulse.v6.stories

/** A chat a story can be posted to, with its optional title. */
data class StoryTarget(val chat: String, val title: String?)
