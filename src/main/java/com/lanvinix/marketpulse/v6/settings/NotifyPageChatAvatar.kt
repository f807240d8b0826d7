package com.lanvinix.marketpulse.v6.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf

/**
 * Leading avatar of a system chat row in the V6 notifications settings page.
 */
@Composable
fun NotifyPageChatAvatar(chat: SysChat) {
    // 34.dp matches avatarSize in NotifyPageChatRows; change the two together.
    ChatAvatar(chat.id, sysAvatarOf(chat), size = 34.dp)
}
