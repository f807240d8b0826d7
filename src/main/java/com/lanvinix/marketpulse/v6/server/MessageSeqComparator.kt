package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.net.V6Channels

/** Orders messages by seq; a null seq sorts first. */
class MessageSeqComparator : Comparator<V6Channels.Message> {
    /**
     * compareValues puts a null seq before any non-null one; equal seqs compare as 0.
     */
    override fun compare(a: V6Channels.Message, b: V6Channels.Message) = compareValues(a.seq, b.seq)
}
