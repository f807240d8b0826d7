package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

// Pill-shaped toggle chip; filled with the given color while selected.
@Composable fun ModeChip(text: String, selected: Boolean, color: Color, onTap: () -> Unit) {
    val bg = if (selected) color else Pal.chipOffBg
    // Clip comes before background so the fill takes the pill shape, and tap comes before padding
    // so the padded area also takes taps. A 99.dp radius is larger than half the chip's height, so
    // the ends stay fully round.
    Box(Modifier.clip(RoundedCornerShape(99.dp)).background(bg).tap(onClick = onTap).padding(horizontal = 15.dp, vertical = 9.dp)) {
        T(text, vz(11.5, FontWeight.ExtraBold, color = if (selected) Pal.ink else Pal.chipOffFg))
    }
}

// Label on the left, value on the right; bold makes the value larger and brighter.
@Composable private fun PreviewLine(k: String, v: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(k, vz(10.5, FontWeight.Bold, color = Pal.muted2))
        // The weighted spacer takes all leftover width, pushing the value to the right edge; this
        // only works because the Row fills the width.
        Spacer(Modifier.weight(1f))
        T(v, vz(if (bold) 12.5 else 11.5, FontWeight.ExtraBold, color = if (bold) Pal.text else Pal.body))
    }
}
