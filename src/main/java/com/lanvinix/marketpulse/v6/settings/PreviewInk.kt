package com.lanvinix.marketpulse.v6.settings

import androidx.compose.ui.graphics.Color

/** Ink colors for the in-app bubble preview. */
internal class PreviewInk(
    val bubble: Color,  // bubble fill
    val text: Color,    // body text
    val time: Color,    // timestamp
)
