package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/**
 * Content extends ColumnScope, so it must be called inside a Column.
 */
private class HoldingsCardContent(
    private val title: String,
    private val note: String?,
    private val holdings: List<FeedItem>,
    private val vm: AppViewModel,
    private val cashPercent: Double?,
    private val cashToman: Double?,
    private val emptyText: String,
) {
    @Composable
    fun ColumnScope.Content() {
        CardHeader(title) {
            T(
                Fa.d(holdings.size + (if (cashPercent != null) 1 else 0)) + " ردیف",
                vz(size = 11.0, weight = FontWeight.Medium, color = Pal.muted2),
            )
        }
        note?.let {
            Spacer(Modifier.height(6.dp))
            T(
                it,
                vz(size = 10.5, lineHeight = 18.0, color = Pal.muted2),
            )
        }
        Spacer(Modifier.height(4.dp))
        // One prompt for the distinct baskets that have no capital yet, then one for
        // unallocated holdings outside any basket while no overall capital is set.
        val uncostedBaskets = holdings
            .filter { vm.allocationFor(it) == null && vm.basketCapitalMissing(it) }
            .mapNotNull { vm.basketLabelOf(it) }
            .distinct()
        // Flags only unallocated holdings outside any basket with a positive weight (a null weight
        // counts as zero), and only while no overall capital is set.
        val needsBasketPick = holdings.any {
            vm.allocationFor(it) == null && vm.basketLabelOf(it) == null &&
                (it.weightPercent ?: 0.0) > 0 && vm.capital == null
        }
        if (uncostedBaskets.isNotEmpty()) {
            CapitalPrompt(
                uncostedBaskets.joinToString("، ") { "سبد $it" },
                "برای این سبد سرمایه\u200cای تعیین نکرده\u200cاید — برای محاسبه تعداد سهم، سرمایه را وارد کنید. بزنید تا باز شود.",
            ) { vm.openBasketSettings() }
        }
        if (needsBasketPick) {
            CapitalPrompt(
                "بدون سبد",
                "این نمادها پیش از سبدبندی منتشر شده\u200cاند و مبنایشان سرمایه کلی شماست. سرمایه سیگنال\u200cهای بدون سبد را وارد کنید تا تعداد سهم محاسبه شود. بزنید تا باز شود.",
            ) { vm.openCapitalEditor() }
        }
        // The cash row needs both the percent and the amount.
        if (cashPercent != null && cashToman != null) {
            Spacer(Modifier.height(6.dp))
            CashRow(cashToman, cashPercent, vm.capitalOfBasket(vm.viewBasket)?.toDouble())
            // The divider is drawn only when holding rows follow it.
            if (holdings.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            }
        }
        if (holdings.isEmpty()) {
            Spacer(Modifier.height(6.dp))
            T(
                emptyText,
                vz(size = 11.5, lineHeight = 21.0, color = Pal.muted2),
            )
        } else {
            holdings.forEachIndexed { index, item ->
                if (index > 0) {
                    Spacer(Modifier.height(10.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
                    Spacer(Modifier.height(10.dp))
                }
                HoldingRow(vm, item)
            }
        }
    }
}
