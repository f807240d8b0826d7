/*
 * Shows a muted notice that the displayed prices are from a past trading day, not today.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.theme.Pal

@Composable
fun LazyItemScope.DataDateNotice(d: String) {
    // A blank or whitespace-only date switches to generic last-trading-day wording, so no empty
    // date appears in the text.
    Notice(
        if (d.isBlank()) "قیمت‌ها مال آخرین روز معاملاتی است، نه امروز."
        else "قیمت‌ها مال $d است، نه امروز.",
        Pal.muted, Pal.inner,
    )
}
