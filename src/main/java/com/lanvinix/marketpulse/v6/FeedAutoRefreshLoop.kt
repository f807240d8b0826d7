package com.lanvinix.marketpulse.v6

import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

/** Polls the view model every 45 seconds, for as long as the caller's scope lives. */
internal suspend fun feedAutoRefreshLoop(vm: AppViewModel) {
    while (true) {
        // The first tick runs at once; the delay only spaces later ticks.
        vm.pollTick()
        delay(45_000L)
    }
}
