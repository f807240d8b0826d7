package com.lanvinix.marketpulse.v6.server

/**
 * Reply target: its title, text, whether it was deleted, and the action
 * run when it is tapped.
 */
internal data class ReplyView(
    val title: String,
    val text: String,
    val deleted: Boolean,
    val onTap: () -> Unit,
)
