/*
 * Runs the movement-swallowing gesture loop below again for every new gesture, for as long as the
 * pointer input is active.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.blockBackSwipe() = awaitEachGesture {
    blockBackSwipeGesture()
}
