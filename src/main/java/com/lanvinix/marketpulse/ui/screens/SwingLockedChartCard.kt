/*
 * Renders PortfolioValueChartCard for a lazy list item, using the view model captured at
 * construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

internal class SwingLockedChartCard(private val vm: AppViewModel) {
    @Composable fun invoke(scope: LazyItemScope) { PortfolioValueChartCard(vm) }
}
