/*
 * Draws the avatar for a feed search hit at 46 dp. The hit is cast to Hit.Feed, so any other Hit
 * variant throws when composed.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf

internal class SearchHitFeedAvatar(private val hit: Hit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatAvatar(
            (hit as Hit.Feed).sys.id,
            sysAvatarOf(hit.sys), 46.dp
        )
    }
}
