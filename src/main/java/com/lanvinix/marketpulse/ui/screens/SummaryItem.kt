/*
 * Renders the holdings summary card as a lazy list item, forwarding the view model and accent
 * colour.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.MyHoldingsSummary
import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.SummaryItem(
    summary: MyHoldingsSummary,
    vm: AppViewModel,
    accent: Color,
    fabOverSummary: State<Boolean>,
) {
    // The add control appears only while the flag is true; reading value here makes this item
    // recompose whenever the flag changes.
    SummaryCard(summary, vm, accent, showAdd = fabOverSummary.value)
}
