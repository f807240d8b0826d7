package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.ui.AppViewModel

import kotlinx.coroutines.delay

/**
 * Keeps the video channel's data fresh: one check right away with a one-minute limit, then a
 * check every two minutes with a two-minute limit.
 */
internal suspend fun keepVideoListFresh(vm: AppViewModel) {
    VideoRefresh.maybeForce(vm, 60000L)
    // Never ends by itself; cancelling the coroutine stops it at delay.
    while (true) {
        delay(120000L)
        VideoRefresh.maybeForce(vm, 120000L)
    }
}
