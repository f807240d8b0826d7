package com.lanvinix.marketpulse.v6.stories

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import com.lanvinix.marketpulse.ui.theme.Pal

// On dispose, puts the navigation-bar icon appearance back to the app palette.
internal class StoryStatusBarEffect(
    private val w: Activity?,
    private val view: View,
) : DisposableEffectResult {
    /**
     * A null activity or window leaves the bar icons unchanged.
     */
    override fun dispose() {
        val window = w?.window ?: return
        WindowCompat.getInsetsController(window, view).apply {
            // Icon lightness follows the app palette so icons contrast with the app's bars again.
            isAppearanceLightNavigationBars = Pal.isLight
        }
    }
}
