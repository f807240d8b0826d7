package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

// Portfolio list item: portfolio value chart
internal class ValueChartItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the view model reaches the card, and the item scope goes unused.
        PortfolioValueChartCard(vm)
    }
}

/** The value chart of the basket in view. */
@Composable
internal fun LazyItemScope.AlphaHistoryChart(vm: AppViewModel) = ValueChartItem(vm)(this)
