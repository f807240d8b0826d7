package com.lanvinix.marketpulse.v6.server

import android.content.Context

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavState

// Archives the channel on the server, then drops it from the cache and clears the navigation stack.
suspend fun archiveChannel(ctx: Context, channelId: String, nav: NavState, vm: AppViewModel) {
  val result = V6Channels.archive(ctx, channelId, true)
  when (result) {
    is Api.Result.Ok -> {
      // The cache and navigation change only on success. On error the screen stays as it is and
      // shows the message.
      ChannelStore.dropChannel(channelId)
      nav.clear()
    }
    is Api.Result.Err -> vm.showToast(result.message, false)
  }
}
