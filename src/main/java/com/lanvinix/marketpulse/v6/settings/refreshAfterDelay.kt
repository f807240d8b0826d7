package com.lanvinix.marketpulse.v6.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * If the caller is cancelled during the delay, the flag stays true.
 */
private suspend fun refreshAfterDelay(refreshing: MutableState<Boolean>) {
    // پس از ۹۰۰ میلی‌ثانیه وضعیت تازه‌سازی خاموش می‌شود.
    delay(900)
    refreshing.value = false
}
