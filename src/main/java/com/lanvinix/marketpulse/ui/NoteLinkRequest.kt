package com.lanvinix.marketpulse.ui

/**
 * A pending request to prompt for a link URL for the selected note text [selected]
 * (`text[start..end)`): [hasLink] marks a selection that already has a link, and
 * [initialUrl] is prefilled.
 */
data class NoteLinkRequest(
    val start: Int,
    val end: Int,
    val selected: String,
    val initialUrl: String,
    val hasLink: Boolean,
)
