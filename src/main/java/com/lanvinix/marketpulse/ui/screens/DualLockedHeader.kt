/*
 * Renders PortfolioTodayHeader for a lazy list item, using the view model captured at
 * construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

internal class DualLockedHeader(private val vm: AppViewModel) {
    @Composable fun invoke(scope: LazyItemScope) { PortfolioTodayHeader(vm) }
}
