/*
 * Places a WatchGroupCard for the plain watch rows inside a lazy-list item, with the general pill
 * colours and no subtitle, unlike the near-buy card.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal

class WatchPlainSection(private val vm: AppViewModel, private val plain: List<FeedItem>) {
    @Composable
    fun Content(scope: LazyItemScope) {
        WatchGroupCard(vm = vm, title = "زیر نظر", rows = plain, countColor = Pal.pillFg, countBackground = Pal.pill, subtitle = null)
    }
}
