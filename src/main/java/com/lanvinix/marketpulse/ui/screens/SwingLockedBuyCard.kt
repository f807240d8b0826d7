/*
 * Renders BuyCard for a lazy list item, passing the view model, purchase plan and accent colour
 * held since construction in that order.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.ui.AppViewModel

internal class SwingLockedBuyCard(private val vm: AppViewModel, private val plan: PurchasePlan?, private val accent: Color) {
    @Composable fun invoke(scope: LazyItemScope) { BuyCard(vm, plan, accent) }
}
