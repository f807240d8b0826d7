/*
 * Tap handler that detects taps and does nothing, so taps on the sheet are consumed instead of
 * reaching the scrim.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object BadgesTapNoop : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { }
    }
}
