/*
 * Wraps PortfolioTodayHeader as a lazy-list item. TodayHead builds one and invokes it at once with
 * the current item scope, so callers need only the view model.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

class PortfolioTodayHeaderItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PortfolioTodayHeader(vm)
    }
}

/** The heading of the today section. */
@Composable
internal fun LazyItemScope.TodayHead(vm: AppViewModel) = PortfolioTodayHeaderItem(vm)(this)
