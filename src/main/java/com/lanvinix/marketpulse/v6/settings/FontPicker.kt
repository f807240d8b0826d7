/*
 * Renders the settings row for the app font. It shows the chosen font's name and, when tapped,
 * pushes Route.Settings("font") onto the navigator taken from LocalNav.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tr

/**
 * The font is resolved from V6Prefs.fontId through AppFonts.byId each time this composes. The
 * trailing label shows font.fa when L.isFa is true and font.en otherwise.
 */
internal val FontPicker: @Composable (ColumnScope.() -> Unit) = {
    val nav = LocalNav.current
    val font = AppFonts.byId(V6Prefs.fontId)
    KitRow(
        tr("قلم برنامه", "App font"),
        icon = TgIcons.TextFields,
        bg = Tiles.Look,
        trailing = {
            ValueText(if (L.isFa) font.fa else font.en)
            RowChevron()
        }
    ) { nav.push(Route.Settings("font")) }
}
