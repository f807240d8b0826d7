/*
 * Click handler for a chat result. It hides the soft keyboard, when one is present, before opening
 * the chat through the view model.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.chats.ChatItem
import com.lanvinix.marketpulse.v6.chats.openChat

internal class SearchOpenChatAction(
    private val keyboard: SoftwareKeyboardController?,
    private val vm: AppViewModel,
    private val item: ChatItem,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide(); openChat(vm, item)
    }
}
