/*
 * Builds the two choice rows of the price-basis settings page. Tapping a row hands a fixed
 * Api.Basis value to the view model's selectPriceBasis, and each row's leading icon is drawn from
 * the same view model.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.tr

/** The price-basis page body: which trade price the list shows. */
class BasisPageRows(private val vm: AppViewModel) {

    @Composable
    fun ColumnScope.Content() {
        KitRow(
            title = tr("آخرین معامله", "Last trade"),
            sub = tr("قیمت آخرین معامله، لحظه به لحظه", "Price of the latest trade, moment to moment"),
            leading = { LastTradeIcon(vm) },
            onClick = remember(vm) { { vm.selectPriceBasis(Api.Basis.Close) } },
        )
        KitRow(
            title = tr("قیمت پایانی", "Closing price"),
            sub = tr("میانگین معامله\u200cهای امروز", "Average of today's trades"),
            divider = true,
            leading = { ClosingPriceIcon(vm) },
            onClick = remember(vm) { { vm.selectPriceBasis(Api.Basis.Final) } },
        )
    }
}
