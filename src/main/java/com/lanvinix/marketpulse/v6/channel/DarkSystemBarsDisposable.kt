package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat
import com.lanvinix.marketpulse.ui.theme.Pal

/** Restores the theme's navigation bar icon appearance on dispose. */
internal class DarkSystemBarsDisposable(private val bars: WindowInsetsControllerCompat?) : DisposableEffectResult {
    /**
     * A null controller does nothing, and Pal.isLight is read at dispose time rather than at
     * creation.
     */
    override fun dispose() { bars?.isAppearanceLightNavigationBars = Pal.isLight }
}
