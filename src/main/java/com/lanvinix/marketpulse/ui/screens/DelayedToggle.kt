/*
 * Runs the toggle after 300 ms; cancelling the caller during the wait skips it.
 */
package com.lanvinix.marketpulse.ui.screens

import kotlinx.coroutines.delay

private suspend fun delayedToggle(toggleControls: () -> Unit) {
    delay(300)
    toggleControls()
}
