/*
 * Jumps to a message that was just posted. The target is its sequence number as text or, without
 * one, "m:" plus its id, the same key form JumpReply builds.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.FlashState

internal suspend fun jumpToPosted(p: V6Channels.Message, ch: V6Channels.Channel, ctx: Context, vm: AppViewModel, listState: LazyListState, flash: FlashState, elsNow: State<List<SEl>>) {
    val s = p.seq?.toString() ?: "m:${p.id}"
    jump(ch, ctx, vm, listState, flash, elsNow, s)
}
