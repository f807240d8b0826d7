/*
 * Lists the three system chats as tappable rows, each showing its mute state as a subtitle and a
 * switch and toggling that state through V6Prefs when clicked.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.tr

/**
 * Per-chat mute rows for the system chats.
 */
@Composable
fun ColumnScope.NotifyPageChatRows(ctx: Context) {
    val chats = listOf(SysChat.Advice, SysChat.VipVideos, SysChat.Daily)
    // Index 0 gets divider = false, and every later row gets a divider.
    chats.forEachIndexed { idx, c ->
        val muted = V6Prefs.isMuted(c.id)
        // onClick writes the negation of the flag read on this pass, not a fresh read.
        KitRow(
            title = sysName(c),
            sub = if (muted) tr("بی‌صدا", "Muted") else tr("اعلان روشن", "Notifications on"),
            leading = { NotifyPageChatAvatar(c) },
            avatarSize = 34.dp,
            divider = idx > 0,
            trailing = { NotifyPageMuteSwitch(muted) },
            onClick = { V6Prefs.setMuted(ctx, c.id, !muted) },
        )
    }
}
