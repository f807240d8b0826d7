package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz

// A row that shows a label and a single-line value.
@Composable
private fun InfoLine(label: String, value: String, valueColor: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        T(label, vz(10.5, FontWeight.Medium, color = Pal.muted2))
        T(value, vz(11.5, FontWeight.Bold, color = valueColor).ltr(), modifier = Modifier.weight(1f), maxLines = 1)
    }
}

// A box that shows the link code with a button that copies it to the clipboard.
@Composable
private fun LinkCodeBox(code: String, valueColor: Color, onCopied: () -> Unit) {
    // Read here because CompositionLocals can only be read during composition, not inside the tap
    // handler.
    val context = LocalContext.current
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after border so the content sits inside the outline.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
            .border(1.dp, Pal.line, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        T("کد اتصال شما", vz(10.5, FontWeight.Bold, color = Pal.muted))
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight makes the code take only the width the copy button leaves, so a long code is
            // cut to one line instead of pushing the button off the row.
            T(code, vz(17.0, FontWeight.ExtraBold, color = valueColor).ltr(), modifier = Modifier.weight(1f), maxLines = 1)
            Box(
                Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill)
                    .tap { copyToClipboard(context, code); onCopied() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) { T("کپی", vz(11.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1) }
        }
    }
}
