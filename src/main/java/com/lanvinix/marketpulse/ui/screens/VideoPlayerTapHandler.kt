/*
 * Runs tap detection on the given pointer scope with an empty tap handler, and suspends until that
 * pointer input block is cancelled.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private object VideoPlayerTapHandler {
    // Swallows taps without acting on them.
    suspend operator fun invoke(scope: PointerInputScope) = scope.detectTapGestures(
        onTap = {},
    )
}
