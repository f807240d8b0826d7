/*
 * Shows one medium-weight «امروز» label at size 11 in the muted2 palette color; the text is fixed
 * Persian and is not passed through tr.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** "امروز" label on the Market screen. */
@Composable
fun MarketScreenContent() {
    T(
        text = "امروز",
        style = vz(size = 11.0, weight = FontWeight.Medium, color = Pal.muted2),
    )
}
