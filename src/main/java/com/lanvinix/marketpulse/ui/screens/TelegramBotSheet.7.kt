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

/**
 * Full-width rounded action button of the sheet. A disabled button uses the muted pill colors,
 * a selected one is filled with [accent].
 */
@Composable
private fun SheetAction(
    text: String, selected: Boolean, enabled: Boolean, accent: Color, onClick: () -> Unit,
) {
    // The enabled check comes first, so a button that is both selected and disabled still shows
    // the muted pill, not the accent fill.
    val bg = if (!enabled) Pal.pill else if (selected) accent else Pal.chipFlatOnBg
    // Each text color follows the same branch order as bg, so every background gets its matching
    // foreground.
    val fg = if (!enabled) Pal.muted else if (selected) Pal.ink else Pal.text
    // The clip comes before background so the fill takes the rounded shape.
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(14.dp)).background(bg)
            .tap(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { T(text, vz(13.0, FontWeight.ExtraBold, color = fg), maxLines = 1) }
}
