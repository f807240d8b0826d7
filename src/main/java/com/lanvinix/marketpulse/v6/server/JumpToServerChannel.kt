package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.FlashState

// Jumps the list to the entry identified by k within channel ch.
internal suspend fun jumpToServerChannel(
    k: String, ch: V6Channels.Channel, ctx: Context, vm: AppViewModel,
    listState: LazyListState, flash: FlashState,
    elsNow: State<List<SEl>>,
) {
    // jump takes the key k as its last argument, after the state objects, not first as this
    // function does.
    jump(ch, ctx, vm, listState, flash, elsNow, k)
}
