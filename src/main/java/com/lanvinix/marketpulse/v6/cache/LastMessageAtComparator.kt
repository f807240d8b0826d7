package com.lanvinix.marketpulse.v6.cache

import com.lanvinix.marketpulse.net.V6Channels
import kotlin.comparisons.compareValues

/** Newest last message first; channels without one count as 0. */
class LastMessageAtComparator : Comparator<V6Channels.Channel> {
    /**
     * b before a gives newest first: 300 sorts ahead of 100, and null counts as 0.
     */
    override fun compare(a: V6Channels.Channel, b: V6Channels.Channel): Int =
        compareValues(b.lastMessageAt ?: 0L, a.lastMessageAt ?: 0L)
}
