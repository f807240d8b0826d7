package com.lanvinix.marketpulse.v6

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.chats.ChatItem
import com.lanvinix.marketpulse.v6.chats.ChatListDims

/**
 * The folder tabs of the chats bar, one per `(id, label)` in [folders]: the label tinted toward
 * [accent] as the pager position [current] nears the tab, and a counter of the folder's unread,
 * unmuted chats. A tap makes that folder current ([V6Ui.folder]).
 */
@Composable
fun FolderBarItems(
    current: () -> Float,
    folders: List<Pair<String, String>>,
    chats: List<ChatItem>,
    tabs: SlidingTabs,
    accent: Color,
) {
    val pos = current()
    folders.forEachIndexed { i, (id, label) ->
        val color = tabColor(TgC.text2, accent, tabCloseness(pos, i))
        // "all" holds every chat; the other folders only chats that list them.
        val unread = chats.count { (id == "all" || id in it.folders) && it.unread > 0 && !it.muted }
        Row(
            Modifier
                .slidingTab(tabs, i)
                .height(ChatListDims.FolderTab)
                .clip(RoundedCornerShape(ChatListDims.FolderTab / 2))
                .clickable { V6Ui.folder = id }
                .padding(horizontal = ChatListDims.FolderTabPad),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ChatListDims.FolderCounterGap, Alignment.CenterHorizontally),
        ) {
            T(label, vz(ChatListDims.FolderText.toDouble(), FontWeight.Bold, color = color), maxLines = 1)
            if (unread > 0) {
                Box(
                    Modifier.size(ChatListDims.FolderCounter).clip(CircleShape).background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        unread.toString(),
                        vz(ChatListDims.FolderCounterText.toDouble(), FontWeight.Bold, lineHeight = ChatListDims.FolderCounterText.toDouble(), color = Color.White),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
