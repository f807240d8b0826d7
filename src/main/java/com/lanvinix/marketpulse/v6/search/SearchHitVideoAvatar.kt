/*
 * Renders a video search hit's avatar at 46 dp from its sys id and sys avatar. The hit must be
 * Hit.Video, or the cast throws.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf

internal class SearchHitVideoAvatar(private val hit: Hit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatAvatar(
            (hit as Hit.Video).sys.id,
            sysAvatarOf(hit.sys), 46.dp
        )
    }
}
