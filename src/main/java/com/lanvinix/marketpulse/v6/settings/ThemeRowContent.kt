/*
 * Lays out three ThemeCards side by side, one per theme mode string. Each card writes its mode to
 * V6Prefs through the given context when tapped.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tr

/** Theme mode selector — Auto / Day / Night. */
internal class ThemeRowContent(
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each card has weight 1f, so the three split the remaining width equally. For example, a
        // 360 dp row minus 24 dp of padding and two 10 dp gaps leaves 316 dp, about 105.3 dp per
        // card.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each card uses the same string as its mode and as the value given to setThemeMode.
            // The remember(context) call keeps one lambda per card across recompositions.
            ThemeCard(mode = "auto", label = tr("خودکار", "Auto"), modifier = Modifier.weight(1f), onClick = remember(context) { { V6Prefs.setThemeMode(context, "auto") } })
            ThemeCard(mode = "day", label = tr("روز", "Day"), modifier = Modifier.weight(1f), onClick = remember(context) { { V6Prefs.setThemeMode(context, "day") } })
            ThemeCard(mode = "night", label = tr("شب", "Night"), modifier = Modifier.weight(1f), onClick = remember(context) { { V6Prefs.setThemeMode(context, "night") } })
        }
    }
}
