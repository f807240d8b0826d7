/*
 * Waits 900 ms, then resets the given refreshing flag to false.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearRefreshingAfterDelay(refreshing: MutableState<Boolean>) {
    delay(900)
    refreshing.value = false
}
