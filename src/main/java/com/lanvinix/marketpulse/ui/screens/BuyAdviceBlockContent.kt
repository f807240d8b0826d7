/*
 * Stacks two lines from BuyAdviceText in the caller's Column: a bold invite, a 3 dp gap, then a
 * muted note.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Buy-advice box content: register invite + register note. */
@Composable
fun ColumnScope.BuyAdviceBlockContent() {
    // Bold body color marks this line as the lead, and it is capped at two lines.
    T(
        text = BuyAdviceText.registerInvite(),
        style = vz(size = 10.5, weight = FontWeight.Bold, color = Pal.body),
        maxLines = 2,
    )
    Spacer(Modifier.height(3.dp))
    // Up to three lines at a 17 line height let the longer note wrap.
    T(
        text = BuyAdviceText.registerNote(),
        style = vz(size = 10.5, lineHeight = 17.0, color = Pal.muted2), maxLines = 3,
    )
}
