/*
 * Scrolls the strip to two items before the pager's current page, never below 0; page 5 gives item
 * 3.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollStripToCurrentPage(strip: LazyListState, pager: PagerState) {
    strip.animateScrollToItem(maxOf(0, pager.currentPage - 2))
}
