package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Tap handler for the "more videos" panel surface: detects taps and does nothing with them.
 */
internal val moreVideosNoopTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures { } }
