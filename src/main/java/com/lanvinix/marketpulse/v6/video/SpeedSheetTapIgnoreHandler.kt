/*
 * Detects taps in the calling PointerInputScope and answers each with an empty callback.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

object SpeedSheetTapIgnoreHandler {

    suspend fun PointerInputScope.handle() {
        detectTapGestures(onTap = {})
    }

}
