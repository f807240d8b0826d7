package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.ui.AppViewModel

internal class BuyCardItem(
    private val vm: AppViewModel,
    private val plan: PurchasePlan,
    private val accent: Color,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The plan is fixed when the item is built, and the last BuyCard argument is always true
        // here.
        BuyCard(vm, plan, accent, true)
    }
}
