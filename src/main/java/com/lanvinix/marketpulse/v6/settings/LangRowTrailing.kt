/*
 * Draws the current language name as value text, followed by a chevron, inside a row.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.RowChevron

internal object LangRowTrailing {
  @Composable
  fun RowScope.invoke() {
    // Picks the Persian label when L.isFa is true, otherwise English.
    ValueText(if (L.isFa) "فارسی" else "English")
    RowChevron()
  }
}
