package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel

// Delete one message on the backend; on success drop it from the local store,
// otherwise show the server's error as a toast.
internal suspend fun deleteMessage(ctx: Context, ch: V6Channels.Channel, m: V6Channels.Message, vm: AppViewModel) {
    // The local copy is removed only after the server confirms; on Err the store is left
    // untouched.
    when (val r = V6Channels.delete(ctx, ch.id, m.id)) {
        is Api.Result.Ok -> ChannelStore.removeLocal(ch.id, m.id)
        is Api.Result.Err -> vm.showToast(r.message, false)
    }
}
