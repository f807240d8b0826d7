/*
 * Holds one purchase plan with the view model and accent colour, so a lazy list can draw it later
 * as a BuyCard by invoking this object.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.ui.AppViewModel

internal class BuyCardItem(
    private val vm: AppViewModel,
    private val plan: PurchasePlan,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BuyCard(vm, plan, accent, true)
    }
}
