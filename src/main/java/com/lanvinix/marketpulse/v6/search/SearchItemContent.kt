/*
 * Renders one chat result row in a lazy list. The chat item at the given index supplies the
 * avatar, title, preview text and formatted time, and tapping the row hides the keyboard and opens
 * that chat.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.chats.ChatItem

class SearchItemContent(
    private val items: List<ChatItem>,
    private val keyboard: SoftwareKeyboardController?,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        ResultRow(
            avatar = { SearchChatAvatar(c)() }, title = c.title, body = c.preview,
            time = DateFmt.chatTime(c.timeMs),
            onClick = remember(keyboard, vm, c) {
                SearchOpenChatAction(keyboard, vm, c)
            },
        )
    }
}
