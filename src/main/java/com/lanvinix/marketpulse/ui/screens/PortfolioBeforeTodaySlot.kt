package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/** Slot shown before the today section of the portfolio. */
class PortfolioBeforeTodaySlot(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Same slot mechanism as the holdings slot, keyed for the today section.
        Slot(vm, "portfolio.beforeToday")
    }
}
