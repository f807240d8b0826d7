/*
 * Invoking the item draws ClosedCard with closed and one merged list of every holding and closed
 * position.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FeedItem

// Portfolio list item: closed positions card
internal class ClosedCardItem(private val closed: List<FeedItem>, private val allHoldings: List<FeedItem>, private val allClosed: List<FeedItem>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Concatenation keeps order, with holdings first, and keeps duplicates.
        ClosedCard(closed, allHoldings + allClosed)
    }
}
