/*
 * Wraps PortfolioTodayCard as a lazy-list item that needs a non-null summary and passes the
 * basket's label and optional breakdown with it.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.BasketBreakdown
import com.lanvinix.marketpulse.net.FreeSummary
import com.lanvinix.marketpulse.ui.RiskBasket

class PortfolioTodayCardItem(
    private val summary: FreeSummary,
    private val basket: RiskBasket,
    private val breakdown: BasketBreakdown?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PortfolioTodayCard(summary, basket.label, breakdown)
    }
}

/** Today's card of the basket in view; a placeholder card until the summary arrives. */
@Composable
internal fun LazyItemScope.TodayCard(summary: FreeSummary?, basket: RiskBasket, breakdown: BasketBreakdown?) {
    // Both branches end in the same PortfolioTodayCard call and differ only in the summary
    // argument, so card layout changes belong there.
    if (summary != null) PortfolioTodayCardItem(summary, basket, breakdown)(this)
    else PortfolioTodayCard(null, basket.label, breakdown)
}
