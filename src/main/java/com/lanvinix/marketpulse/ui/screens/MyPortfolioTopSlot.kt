/*
 * Passes the view model and a fixed slot key to the shared slot composable, as a lazy list item.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/** Slot shown above the portfolio. */
@Composable
fun LazyItemScope.MyPortfolioTopSlot(vm: AppViewModel) {
    Slot(vm, "myportfolio.top")
}
