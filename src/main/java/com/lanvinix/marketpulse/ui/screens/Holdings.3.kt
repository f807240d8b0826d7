package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Draws a prompt card with a title line and a value line inside a tappable, rounded row.
@Composable
private fun CapitalPrompt(title: String, value: String, onClick : () -> Unit) {
    // This gap sits outside the row, so it is not tappable.
    Spacer(Modifier.height(8.dp))
    // The same value is the corner radius and the horizontal inset, so the text stays clear of the
    // rounded corners.
    val radius = 10.dp
    // Clip comes before background so the fill is rounded, and tap comes before padding so the
    // padded margin is tappable too.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(Pal.inner)
            .tap(onClick = onClick) .padding(horizontal = radius, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            T(
                title, vz(10.5, FontWeight.Bold, color = Pal.muted2), maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            T(value, vz(11.0, lineHeight = 18.0, color = Pal.muted2))
        }
    }
}
