/*
 * Adapts BasketHoldings to a lazy-list item for one basket. HoldingsSection builds a
 * BasketHoldingsItem from its arguments and invokes it at once with the current item scope, so the
 * class holds nothing beyond one composition. All text and totals are derived inside invoke.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.BasketBreakdown
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.v6.portfolio.BasketHoldings

class BasketHoldingsItem(
    private val chosenOrUnknown: Boolean,
    private val basket: RiskBasket,
    private val breakdown: BasketBreakdown?,
    private val chosen: Boolean,
    private val allHoldings: List<FeedItem>,
    private val vm: AppViewModel,
    private val basketsKnown: Boolean,
    private val holdings: List<FeedItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When chosenOrUnknown is false, the title drops the basket label and a notice naming the
        // shown basket is passed instead of null. The last argument is capital plus realized, and
        // is null if breakdown or its capital is null: capital 1000 with realized 50 gives 1050.
        BasketHoldings(
            vm,
            holdings,
            if (chosenOrUnknown) "سبد پرستو ${basket.label}" else "سبد پرستو",
            if (chosenOrUnknown) null else "هنوز سبدی انتخاب نکرده‌اید. الان سبد ${basket.label} را می‌بینید؛ هر سبدی که برایش سرمایه وارد کنید، از آن به بعد سبد شما می‌شود.",
            basketEmptyText(
                basket.label,
                chosen,
                allHoldings.isNotEmpty(),
                vm.basketPickerVisible,
                basketsKnown,
            ),
            breakdown?.cash,
            breakdown?.capital?.plus(breakdown.realized),
        )
    }
}

/** The holdings frame of the basket in view. */
@Composable
internal fun LazyItemScope.HoldingsSection(
    chosenOrUnknown: Boolean, basket: RiskBasket, breakdown: BasketBreakdown?, chosen: Boolean,
    allHoldings: List<FeedItem>, vm: AppViewModel, basketsKnown: Boolean, holdings: List<FeedItem>,
) = BasketHoldingsItem(chosenOrUnknown, basket, breakdown, chosen, allHoldings, vm, basketsKnown, holdings)(this)
