package com.lanvinix.marketpulse.v6.settings

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.V6Prefs

internal class FontPageRadioContent(
    private val option: AppFonts.Option,
) {
    /** Radio mark, checked when this option is the selected font. */
    @Composable
    operator fun invoke() {
        // Matching is by id, so any Option whose id equals the saved fontId shows as checked.
        val selected = V6Prefs.fontId == option.id
        RadioMark(selected)
    }
}
