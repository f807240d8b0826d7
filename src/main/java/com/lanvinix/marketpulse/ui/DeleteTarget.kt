package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.FeedItem

/**
 * Everything delete could target, flattened into one sealed type.
 */
sealed class DeleteTarget {
    /** A whole feed row. */
    data class Whole(val row: FeedRow) : DeleteTarget()
    /** One image of a signal, identified by its path and index. */
    data class SignalImage(val item: FeedItem, val path: String, val index: Int) : DeleteTarget()
    /** A signal's own voice clip only. */
    data class SignalVoice(val item: FeedItem) : DeleteTarget()
}
