package com.lanvinix.marketpulse.v6.cache

import androidx.compose.runtime.snapshotFlow
import com.lanvinix.marketpulse.v6.server.ChannelStore
import kotlinx.coroutines.flow.drop

/** Marks the channel list dirty when channels, canCreate or the user id change (initial value skipped). */
suspend fun observeListStore() {
    // drop(1) skips the first value, so starting to collect never marks the list dirty.
    snapshotFlow {
        ChanCache.ListFp(ChannelStore.channels, ChannelStore.canCreate, ChannelStore.myUserId)
    }.drop(1).collect { ChanCache.markDirty("list") }
}
