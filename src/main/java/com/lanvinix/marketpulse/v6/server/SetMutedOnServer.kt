package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels

/** Sends the mute change; on server error rolls the channel list back to
 * `before` and reports the error message through `onError`. */
internal suspend fun setMutedOnServer(
    ctx: Context,
    id: String,
    muted: Boolean,
    gen: Int,
    before: List<V6Channels.Channel>,
    onError: (String) -> Unit,
) {
    when (val r = V6Channels.setMuted(ctx, id, muted)) {
        is Api.Result.Err -> if (gen == ChannelStore.epoch) {
            // Rolls back only while the generation matches, so a newer list is never replaced by
            // stale data.
            ChannelStore.channels = before
            onError(r.message)
        }
        is Api.Result.Ok -> Unit
    }
}
