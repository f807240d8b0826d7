package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes taps on the popup content without acting on them.
internal val PromoPopupTapHandler = PointerInputEventHandler { detectTapGestures(onTap = { }) }
