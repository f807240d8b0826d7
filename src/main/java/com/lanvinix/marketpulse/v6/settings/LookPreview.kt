/*
 * Draws ChatPreview with its default arguments, then a channel-background row. The row shows the
 * current wallpaper's name and pushes Route.Settings("wallpaper") when tapped.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.channel.Wallpapers
import com.lanvinix.marketpulse.v6.tr

/**
 * The trailing value and chevron here match WallpaperRowTrailing, so a change to one readout may
 * need the same change in the other.
 */
internal val LookPreview: @Composable (ColumnScope.() -> Unit) = {
    ChatPreview()
    val nav = LocalNav.current
    KitRow(
        tr("پس‌زمینه کانال‌ها", "Channel background"),
        icon = TgIcons.Wallpaper,
        bg = Tiles.Look,
        trailing = {
            ValueText(Wallpapers.current.name)
            RowChevron()
        }
    ) { nav.push(Route.Settings("wallpaper")) }
}
