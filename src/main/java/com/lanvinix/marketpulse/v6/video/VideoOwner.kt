package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.v6.AvatarSpec

/**
 * Who the player belongs to: an optional [chatId], a [title] and the [avatar] to draw.
 */
class VideoOwner(
    val chatId: String?,
    val title: String,
    val avatar: AvatarSpec,
)
