/*
 * Picks one status line for a channel with no posts to show and draws it as a centered rounded
 * pill in a lazy list item. A stored page error wins; otherwise the text depends on whether the
 * server already holds posts and whether the viewer is an admin.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.channel.datePillColor

/** Centered hint shown in place of posts: the page load error, a loading notice, or an empty-channel note. */
internal class ChannelStatusItem(private val channel: V6Channels.Channel, private val list: List<V6Channels.Message>, private val isAdmin: Boolean) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Any pageError entry for channel.id overrides both other cases. A null lastSeq counts as
        // 0, so an empty list with lastSeq 5 shows the loading text, while 0 or null falls through
        // to the admin or viewer note.
        val s = ChannelStore.pageError[channel.id] ?: if (list.isEmpty() && (channel.lastSeq ?: 0L) > 0L) tr("در حال دریافت…", "Loading…")
                 else if (isAdmin) tr("کانال آماده است. اولین پیام را از پایین بنویسید.", "The channel is ready. Write the first post below.")
                 else tr("هنوز پیامی در این کانال منتشر نشده.", "No posts in this channel yet.")
        Box(Modifier.fillMaxWidth().padding(start = 32.dp, top = 80.dp, end = 32.dp), contentAlignment = Alignment.Center) {
            T(s, tg(15f, FontWeight.Medium, Color.White, 23f),
                Modifier.clip(RoundedCornerShape(16.dp)).background(datePillColor).padding(16.dp))
        }
    }
}
