/*
 * Click handler that moves the channel list to the message a reply quotes. It does nothing when
 * the quoted message is gone, and otherwise runs the jump in a coroutine on the given scope.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.FlashState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JumpReply(
    private val gone: Boolean,
    private val scope: CoroutineScope,
    private val live: V6Channels.Message?,
    private val r: V6Channels.ReplyRef,
    private val ch: V6Channels.Channel,
    private val ctx: Context,
    private val vm: AppViewModel,
    private val listState: LazyListState,
    private val flash: FlashState,
    private val elsNow: State<List<SEl>>,
) : () -> Unit {
    override fun invoke() {
        if (gone) return
        scope.launch {
            // Prefers the live message's sequence over the reply reference's. With neither, the
            // target key becomes "m:" plus the reply id, so id 42 gives "m:42".
            val s = live?.seq ?: r.seq
            jump(ch, ctx, vm, listState, flash, elsNow, s?.toString() ?: "m:${r.id}")
        }
    }
}
