package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

// Portfolio list item: top slot
internal class SlotItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The slot key is fixed, so every instance fills the same slot.
        Slot(vm, "portfolio.top")
    }
}

/** A server slot strip in the portfolio list, by its lazy key ("slot:<slot id>"). */
@Composable
internal fun LazyItemScope.SlotStrip(key: String, vm: AppViewModel) = when (key) {
    "slot:portfolio.top" -> SlotItem(vm)(this)
    "slot:portfolio.beforeHoldings" -> PortfolioBeforeHoldingsSlot(vm)(this)
    "slot:portfolio.beforeToday" -> PortfolioBeforeTodaySlot(vm)(this)
    else -> Slot(vm, key.removePrefix("slot:"))
}
