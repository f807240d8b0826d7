/*
 * Shows a muted notice that live prices and profit and loss need a subscription.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal

@Composable
fun LazyItemScope.MarketLockNotice(vm: AppViewModel) {
    // The market's own locked message is used when present; if the market data or its message is
    // null, the built-in text is shown.
    Notice(
        vm.myHoldingsMarket?.lockedMessage
            ?: "برای دیدن قیمت لحظه‌ای و سود و زیان، اشتراک لازم است.",
        Pal.muted, Pal.inner,
    )
}
