/*
 * Calls refreshPortfolioToday, then waits vm.summaryDelayMs(), repeating until the coroutine is
 * cancelled.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

internal suspend fun summaryRefreshLoop(vm: AppViewModel) {
    while (true) {
        vm.refreshPortfolioToday()
        delay(vm.summaryDelayMs())
    }
}
