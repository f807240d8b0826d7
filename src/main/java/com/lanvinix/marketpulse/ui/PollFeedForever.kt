package com.lanvinix.marketpulse.ui

import kotlinx.coroutines.delay

/** Polls the feed every 45 seconds until the coroutine is cancelled. */
internal suspend fun pollFeedForever(vm: AppViewModel) {
    while (true) {
        vm.pollTick()
        // The delay comes after the tick, so the first poll runs immediately.
        delay(45_000L)
    }
}
