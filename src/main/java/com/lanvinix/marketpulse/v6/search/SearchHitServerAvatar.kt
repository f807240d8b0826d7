/*
 * Draws a server hit's avatar at 46 dp, keyed by the channel id with a "ch:" prefix. A hit that is
 * not Hit.Server fails the cast during composition.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.server.serverAvatar

internal class SearchHitServerAvatar(private val hit: Hit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatAvatar(
            "ch:" + (hit as Hit.Server).ch.id,
            serverAvatar(hit.ch), 46.dp
        )
    }
}
