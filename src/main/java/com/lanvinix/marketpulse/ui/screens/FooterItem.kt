package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.FreeSummary

// Portfolio list item: today footer, frozen only when the summary says so
internal class FooterItem(private val summary: FreeSummary?) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A missing summary, or a null frozen flag, counts as not frozen.
        PortfolioTodayFooter(summary?.frozen == true)
    }
}

/** The footnote under today's figures. */
@Composable
internal fun LazyItemScope.TodayFoot(summary: FreeSummary?) = FooterItem(summary)(this)
