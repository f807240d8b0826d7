package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.v6.DateFmt

/** List model: messages, day separators and the unread separator. */
internal sealed class SEl {
    abstract val key: String
    data class Day(val ms: Long) : SEl() {
        /**
         * The d: prefix keeps day keys apart from unread and m: keys.
         */
        override val key = "d:${DateFmt.dayKey(ms)}"
    }
    /** "Unread messages" separator. */
    data object Unread : SEl() { override val key = "unread" }
    /** [local] is the outbox item behind this row, if any; its id then keys
     *  the row, otherwise the key comes from the server message. */
    data class Msg(val m: V6Channels.Message, val local: ChannelOutbox.Item? = null) : SEl() {
        /**
         * Outbox-backed rows are keyed by the local id whatever message m holds.
         */
        override val key: String get() = local?.let { "m:${it.id}" } ?: ChannelOutbox.keyOf(m.id, m.clientId)
    }
}
