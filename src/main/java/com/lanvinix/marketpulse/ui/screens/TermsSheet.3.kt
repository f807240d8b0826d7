package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.justified
import com.lanvinix.marketpulse.ui.theme.vz

// Selectable terms row with a check marker, a label and a tap target.
@Composable
private fun TermRow(text: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    val bg = if (selected) Pal.inner else Pal.card
    val border = if (selected) color.copy(alpha = 0.45f) else Pal.borderInput

    // Clip comes before background so the fill stays inside the rounded corners, and padding comes
    // after tap so the padded margin is tappable too.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier.size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (selected) color else Pal.circle)
                .border(1.dp, if (selected) color else Pal.borderStrong, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 13dp check sits inside the 20dp box and is drawn only while selected.
            if (selected) Icon(Ic.check, tint = Pal.ink, size = 13.dp)
        }
        Spacer(Modifier.width(10.dp))
        T(
            text,
            vz(11.5, lineHeight = 20.0, color = if (selected) Pal.body else Pal.muted2).justified(),
            modifier = Modifier.weight(1f),
        )
    }
}
