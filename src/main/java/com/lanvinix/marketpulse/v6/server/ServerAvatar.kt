package com.lanvinix.marketpulse.v6.server

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.AvatarColors

/**
 * A channel's avatar: its photo when it has one, else its initial. The colour is the channel's
 * own `#RRGGBB`, or one of the palette's picked by the id's hash.
 */
fun serverAvatar(ch: V6Channels.Channel): AvatarSpec {
    val (c1, c2) = ch.avatarColor
        ?.let { runCatching { Color(AndroidColor.parseColor(it)) }.getOrNull() }
        ?.let { it to it } ?: AvatarColors[(ch.id.hashCode() and 0x7fffffff) % AvatarColors.size]
    val text = ch.title.ifBlank { "?" }
    return ch.avatarPath?.let { AvatarSpec.Photo(it, text, c1, c2) } ?: AvatarSpec.Initial(text, c1, c2)
}
