/*
 * Wraps a chat item as a composable lambda that draws its avatar at 46 dp from the item's id and
 * avatar.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.chats.ChatItem

internal class SearchChatAvatar(private val item: ChatItem) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatAvatar(item.id, item.avatar, 46.dp)
    }
}
