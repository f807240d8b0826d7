package com.lanvinix.marketpulse.v6.channel

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Resolved paint for one theme of a wallpaper. */
class WallLook(val colors: List<Color>, val pill: Color, val pattern: WallPattern? = null, val ink: Color = Color.Transparent) {
    /** True when the first color is dark (luminance below 0.35). */
    val dark = colors.first().luminance() < 0.35f
}
