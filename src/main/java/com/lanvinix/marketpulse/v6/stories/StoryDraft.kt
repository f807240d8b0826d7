/*
 * Holds the settings for one story post: target chat, kind, optional background, text overlays,
 * display and lifetime durations, client id, audience and notify flag.
 */
package com.lanvinix.marketpulse.v6.stories

data class StoryDraft(
    val chat: String,
    val kind: String,
    val background: String?,
    val overlays: List<StoryOverlay>,
    val displaySec: Int,
    val hours: Int,
    val clientId: String,
    val audience: List<String> = emptyList(),
    val notify: Boolean = false,
)
