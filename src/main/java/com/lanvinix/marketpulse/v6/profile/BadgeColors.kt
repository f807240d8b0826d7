/*
 * Builds a badge palette from one accent colour: the accent is read once into HSL, and each role
 * colour keeps that hue, scales saturation and sets a fixed lightness. The light flag changes only
 * the pill and spark-rim colours.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.ColorUtils

/** Palette derived from one accent (hue preserved, channels bent per role). */
class BadgeColors(accent: Color, light: Boolean) {
    private val hsl = FloatArray(3).also {
        // Alpha is forced to 1 so the HSL comes from the opaque colour.
        ColorUtils.colorToHSL(accent.copy(alpha = 1f).toArgb(), it)
    }

    /** Keep hue, scale saturation, set lightness — the per-role recolour. */
    private fun shade(s: Float, l: Float): Color = Color(
        ColorUtils.HSLToColor(
            floatArrayOf(hsl[0], (hsl[1] * s).coerceIn(0f, 1f), l.coerceIn(0f, 1f))
        )
    )

    val glow = accent.copy(alpha = 1f)
    /**
     * Dark mode uses a translucent tint of the glow instead of a shade.
     */
    val pillBg = if (light) shade(1.00f, 0.92f) else glow.copy(alpha = 0.14117648f)
    val pillText = if (light) shade(1.00f, 0.27f) else shade(0.86f, 0.66f)
    val sparkRim = if (light) shade(0.80f, 0.50f) else shade(0.86f, 0.63f)

    /**
     * An accent saturation of 0.5 becomes 0.45 here.
     */
    val ribbonDark = shade(0.90f, 0.36f)
    val ribbonLight = shade(0.90f, 0.46f)

    val discTop = shade(1.00f, 0.66f)
    val discBottom = shade(1.00f, 0.48f)
    val rim = shade(1.00f, 0.32f)
}
