/*
 * Orders feed items by ascending watchRank: plain items first, then purchased, then invalidated
 * last, since invalidated outranks purchased.
 */
package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.FeedItem

internal class WatchRankComparator : Comparator<FeedItem> {
    override fun compare(a: FeedItem, b: FeedItem) =
        compareValues(a.watchRank(), b.watchRank())
}
