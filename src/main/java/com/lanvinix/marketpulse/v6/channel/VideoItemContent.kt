package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.chats.SysChat

/**
 * Draws one [VEl] of the video channel list: a day pill, the unread separator or a video post.
 */
internal class VideoItemContent(
    private val items: List<VEl>,
    private val vm: AppViewModel,
    private val sys: SysChat,
    private val tailLeft: Boolean,
    private val accent: Long,
    private val pinKeys: List<Any>,
    private val flash: FlashState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry is drawn from its own index. A post counts as pinned when its key appears in
        // pinKeys, and its flash token is looked up by that same key.
        when (val el = items[index]) {
            is VEl.Day -> DayPill(el.ms)
            is VEl.Unread -> UnreadSeparator()
            is VEl.Post -> VideoPost(vm, el.v, sys, tailLeft, accent, el.key in pinKeys, flash.tokenFor(el.key))
        }
    }
}
