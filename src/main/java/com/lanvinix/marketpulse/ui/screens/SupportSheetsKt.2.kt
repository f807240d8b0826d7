package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Full-width rounded button: drawn in the given color and tappable only when
// active, otherwise shown on the pill background with muted text.
@Composable
private fun SheetButton(label: String, active: Boolean, color: Color, onClick: () -> Unit) {
    // Clip comes before background so the fill takes the 14.dp rounded corners. The tap modifier
    // is chained only while active, so an inactive button ignores touches rather than calling
    // onClick. The label is held to one line.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) color else Pal.pill)
            .then(if (active) Modifier.tap(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { T(label, vz(13.5, FontWeight.ExtraBold, color = if (active) Pal.ink else Pal.muted), maxLines = 1) }
}
