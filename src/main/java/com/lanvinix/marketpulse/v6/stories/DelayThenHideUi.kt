/*
 * Waits 320 ms after a tap, then sets hideUi to true.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideUiAfterTap(
    hideUi: MutableState<Boolean>
) {
    delay(320L)
    hideUi.value = true
}
