/*
 * Refreshes overview or value history, then waits vm.historyDelayMs(), repeating until the
 * coroutine is cancelled.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

internal suspend fun historyRefreshLoop(overview: Boolean, vm: AppViewModel) {
    while (true) {
        if (overview) vm.refreshOverviewHistory(false) else vm.refreshValueHistory(false)
        delay(vm.historyDelayMs())
    }
}
