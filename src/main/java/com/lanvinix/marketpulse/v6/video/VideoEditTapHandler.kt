package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them, so they don't fall through. */
internal object VideoEditTapHandler : PointerInputEventHandler {
  override suspend operator fun PointerInputScope.invoke() {
    // detectTapGestures consumes the tap even though the callback does nothing.
    detectTapGestures(onTap = { })
  }
}
