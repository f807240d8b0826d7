/*
 * Wraps the view model's "portfolio.beforeHoldings" slot as a lazy-list item, drawn by invoking
 * the instance within an item scope.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/** Slot shown before the holdings list. */
class PortfolioBeforeHoldingsSlot(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Slot(vm, "portfolio.beforeHoldings")
    }
}
