/*
 * Pointer handler that runs the given close callback on every detected tap, so tapping the scrim
 * behind the sheet dismisses it.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class BadgesTapClose(
    private val close: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            close()
        }
    }
}
