/*
 * Renders BasketOverviewCard for a lazy list item, using the view model captured at construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

private class DualLockedBasketCard(private val vm: AppViewModel) {
    @Composable fun invoke(scope: LazyItemScope) { BasketOverviewCard(vm) }
}

/** The basket overview of the dual locked layout. */
@Composable
internal fun LazyItemScope.DualLockedScreenOverview(model: AppViewModel) = DualLockedBasketCard(model).invoke(this)
