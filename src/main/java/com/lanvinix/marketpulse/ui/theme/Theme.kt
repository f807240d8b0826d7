package com.lanvinix.marketpulse.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** The user's accent as shown in the current mode (see [Pal.accentFor]). */
val LocalAccent = compositionLocalOf { Pal.AccentDefault }

/**
 * App theme: switches [Pal] to the [dark] or light scheme and provides [accent] (its light variant
 * on light themes) through [LocalAccent] and as the Material primary colour.
 */
@Composable
fun LanviNixTheme(accent: Color, dark: Boolean, content: @Composable () -> Unit) {
    // Writes only when the mode (or the server colours) changed, so steady recompositions are free.
    Pal.applyScheme(dark)
    val shown = Pal.accentFor(accent, dark)
    val colors = if (dark) {
        darkColorScheme(primary = shown, background = Pal.appBg, surface = Pal.card, onBackground = Pal.text, onSurface = Pal.text)
    } else {
        lightColorScheme(primary = shown, background = Pal.appBg, surface = Pal.card, onBackground = Pal.text, onSurface = Pal.text)
    }
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalAccent provides shown, content = content)
    }
}
