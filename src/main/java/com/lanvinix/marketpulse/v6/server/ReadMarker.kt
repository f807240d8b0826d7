/*
 * Flow collector that marks a channel read up to each emitted value, after a 600 ms pause.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.V6Channels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ReadMarker(
    private val ctx: Context,
    private val appScope: CoroutineScope,
    private val ch: V6Channels.Channel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The pause runs inside emit, so the upstream flow waits until this value is handled.
        delay(600)
        ChannelStore.markRead(ctx, appScope, ch.id, value)
    }
}
