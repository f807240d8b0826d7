/*
 * Orders feed rows by sortKey with the largest first, by swapping the compared arguments.
 */
package com.lanvinix.marketpulse.ui

internal class SortKeyDescendingComparator : Comparator<FeedRow> {
    override fun compare(a: FeedRow, b: FeedRow) =
        compareValues(b.sortKey, a.sortKey)
}
