package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.v6.DateFmt

/**
 * Items of the channel message list: day separators, messages and the
 * unread divider, each with a stable key.
 */
internal sealed class El {
    abstract val key: String

    data class Day(val ms: Long) : El() {
        /**
         * Key is derived from DateFmt.dayKey(ms), not from raw ms.
         */
        override val key = "day:${DateFmt.dayKey(ms)}"
    }

    data class Msg(val row: FeedRow) : El() {
        override val key get() = row.key
    }

    data object Unread : El() {
        /**
         * Fixed key: keep at most one Unread per list so keys stay unique.
         */
        override val key = "unread-sep"
    }
}
