package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Tap handler for the "more videos" panel backdrop: any tap calls [onDismiss].
 */
internal fun moreVideosDismissHandler(onDismiss: () -> Unit): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = { onDismiss() }) }
