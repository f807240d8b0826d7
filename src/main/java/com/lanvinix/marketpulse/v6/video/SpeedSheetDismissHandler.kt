/*
 * Calls onDismiss on each tap detected in the PointerInputScope this suspending extension runs in.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

class SpeedSheetDismissHandler(private val onDismiss: () -> Unit) {

    suspend fun PointerInputScope.handle() {
        detectTapGestures(onTap = { onDismiss() })
    }

}
