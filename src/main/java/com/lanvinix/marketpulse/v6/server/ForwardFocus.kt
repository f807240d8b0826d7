/*
 * Opens the chat focus on a forwarded message's source channel, at its sequence number when known.
 */
package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.channel.ChatFocus

internal object ForwardFocus : (V6Channels.FwdRef) -> Unit {
    override fun invoke(f: V6Channels.FwdRef) = ChatFocus.open("ch:${f.channelId}", f.seq?.toString())
}
