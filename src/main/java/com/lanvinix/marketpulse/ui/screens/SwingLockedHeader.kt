/*
 * Renders PortfolioTodayHeader for a lazy list item, using the view model captured at
 * construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

private class SwingLockedHeader(private val vm: AppViewModel) {
    @Composable fun invoke(scope: LazyItemScope) { PortfolioTodayHeader(vm) }
}

/** The today heading of the swing locked layout. */
@Composable
internal fun LazyItemScope.SwingLockedScreenTodayHead(model: AppViewModel) = SwingLockedHeader(model).invoke(this)
