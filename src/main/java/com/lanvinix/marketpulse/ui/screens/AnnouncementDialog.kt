package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Popup body: an optional bold title followed by optional body text,
// each shown only when not blank.
@Composable
fun ProsePopupBody(title: String, body: String) {
    if (title.isNotBlank()) {
        T(title, vz(14.5, FontWeight.ExtraBold, 26.0))
        // The gap is added only when a body follows, so a title alone leaves no empty space below
        // it.
        if (body.isNotBlank()) Spacer(Modifier.height(10.dp))
    }
    if (body.isNotBlank()) {
        T(body, vz(12.0, lineHeight = 24.0, color = Pal.body))
    }
}
