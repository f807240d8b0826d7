/*
 * Places a WatchGroupCard for the near-buy rows inside a lazy-list item, with green count colours
 * and a fixed explanatory subtitle. The rows are passed on as given, with no filtering or sorting
 * here.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal

class WatchNearBuySection(private val vm: AppViewModel, private val nearBuy: List<FeedItem>) {
    @Composable
    fun Content(scope: LazyItemScope) {
        WatchGroupCard(
            vm = vm, title = "در آستانه خرید", rows = nearBuy, countColor = Pal.green, countBackground = Pal.greenBgWeak,
            subtitle = "مدیر این نمادها را نزدیک نقطه ورود می‌بیند. سیگنال خرید نیستند تا وقتی خریدشان اعلام شود.",
        )
    }
}
