/*
 * Renders the size of the closed list, formatted by Fa.d and followed by a fixed word, as small
 * muted medium-weight text.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// Count of closed positions shown inside ClosedCard
internal class ClosedCardCount(private val closed: List<FeedItem>) {
    @Composable
    operator fun invoke() {
        // An empty list still renders, showing Fa.d of zero.
        T(
            "${Fa.d(closed.size)} مورد",
            vz(11.0, FontWeight.Medium, color = Pal.muted2)
        )
    }
}
