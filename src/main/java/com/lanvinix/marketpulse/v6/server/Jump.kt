package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.FlashState
import com.lanvinix.marketpulse.v6.L
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Scrolls the channel list to the row named by [key] (a seq such as "42", or "m:" and a message
 * id) and flashes it. A seq not loaded yet is paged in first through [ChannelStore.loadUntil].
 */
internal suspend fun jump(
    ch: V6Channels.Channel, ctx: Context, vm: AppViewModel, listState: LazyListState,
    flash: FlashState, elsNow: State<List<SEl>>, key: String,
) {
    val seq = key.toLongOrNull()
    fun indexNow() = elsNow.value.indexOfFirst {
        it is SEl.Msg && (if (seq != null) it.m.seq == seq else it.key == key || "m:${it.m.id}" == key)
    }
    var i = indexNow()
    if (i < 0 && seq != null && ChannelStore.loadUntil(ctx, ch.id, seq)) {
        // The rows reach elsNow on the next composition.
        i = withTimeoutOrNull(2_000) { snapshotFlow { indexNow() }.first { it >= 0 } } ?: -1
    }
    if (i < 0) { vm.showToast(L.t("پیام پیدا نشد", "Message not found"), ok = false); return }
    listState.animateScrollToItem(i)
    flash.flash(elsNow.value[i].key)
}
