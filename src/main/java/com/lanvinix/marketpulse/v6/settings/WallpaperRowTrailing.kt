/*
 * Supplies a row's trailing content: the name of Wallpapers.current, followed by a chevron.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.channel.Wallpapers

/**
 * Wallpapers.current is read each time this composes.
 */
internal val WallpaperRowTrailing: @Composable (RowScope.() -> Unit) = {
    ValueText(Wallpapers.current.name)
    RowChevron()
}
