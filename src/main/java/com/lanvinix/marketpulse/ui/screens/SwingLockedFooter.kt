/*
 * Renders PortfolioTodayFooter for a lazy list item, passing true only when summary is non-null
 * and frozen, so null gives false.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FreeSummary

internal class SwingLockedFooter(private val summary: FreeSummary?) {
    @Composable fun invoke(scope: LazyItemScope) { PortfolioTodayFooter(summary?.frozen == true) }
}
