/*
 * Renders PortfolioTodayCard for a lazy list item, passing the summary through unchanged, even
 * when it is null.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FreeSummary

internal class SwingLockedSummaryCard(private val summary: FreeSummary?) {
    @Composable fun invoke(scope: LazyItemScope) { PortfolioTodayCard(summary) }
}
