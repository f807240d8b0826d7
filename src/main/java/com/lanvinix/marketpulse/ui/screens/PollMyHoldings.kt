/*
 * Silently reloads holdings in an endless suspend loop that runs until its coroutine is cancelled.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

/** Re-poll every 60s. */
suspend fun pollMyHoldings(vm: AppViewModel) {
    while (true) {
        // Waiting first means the first reload comes a minute after start, not immediately.
        delay(60_000)
        vm.loadMyHoldings(silent = true)
    }
}
