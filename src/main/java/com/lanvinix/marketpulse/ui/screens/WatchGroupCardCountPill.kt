/*
 * Draws a bold pill showing the row count formatted by Fa.d, followed by a fixed label, in
 * caller-supplied colours. Only the list's size is read, so three rows show a count of three.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.components.Pill
import com.lanvinix.marketpulse.util.Fa

/** Count pill in a watch group card. */
class WatchGroupCardCountPill(private val rows: List<FeedItem>, private val countColor: Color, private val countBackground: Color) {
    @Composable
    fun Content() {
        Pill(
            text = "${Fa.d(rows.size)} نماد", color = countColor, bg = countBackground,
            weight = FontWeight.Bold,
        )
    }
}
