package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket

// Portfolio list item: basket capital, opening basket settings on edit
internal class BasketCapitalItem(private val vm: AppViewModel, private val basket: RiskBasket) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembering the edit callback per view model keeps one lambda across recompositions
        // until the model changes.
        BasketCapitalCard(vm, basket, remember(vm) { { vm.openBasketSettings() } })
    }
}

/** The capital card of the basket in view. */
@Composable
internal fun LazyItemScope.CapitalCard(vm: AppViewModel, basket: RiskBasket) = BasketCapitalItem(vm, basket)(this)
