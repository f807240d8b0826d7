package com.lanvinix.marketpulse.v6.stories

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** The ring colours: the gradient of an unseen ring and the single colour of a seen one. */
data class StoryRingPalette(val unseen: List<Color>, val seen: Color)

/** The unseen-ring gradient, made from the user's accent. */
object StoryRingColors {
    /**
     * A lighter tint of [accent], the accent itself and a deeper shade; on a dark theme the tint is
     * lighter and the shade softer, so the ring stays bright against the dark rows.
     */
    fun derive(accent: Color, isDark: Boolean): List<Color> = listOf(
        lerp(accent, Color.White, if (isDark) 0.40f else 0.25f),
        accent,
        lerp(accent, Color.Black, if (isDark) 0.10f else 0.25f),
    )
}
