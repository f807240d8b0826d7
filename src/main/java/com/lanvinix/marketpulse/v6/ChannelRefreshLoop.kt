/*
 * Calls ChannelStore.refresh with the view model's scope, then waits a minute, repeating until the
 * calling coroutine is cancelled at its delay.
 */
package com.lanvinix.marketpulse.v6

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.server.ChannelStore
import kotlinx.coroutines.delay

/** Refreshes channels every minute. */
internal suspend fun channelRefreshLoop(context: Context, vm: AppViewModel) {
    while (true) {
        ChannelStore.refresh(context, vm.viewModelScope)
        delay(60_000L)
    }
}
