package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T

// Decoration box for the SMS off-code field: a rounded rect with a border,
// showing a dashed placeholder while the value is empty.
@Composable
internal fun SmsOffCodeInputBox(value: String, style: TextStyle, inner: @Composable () -> Unit) {
    // Clip and border use the same 14dp shape, so fill and outline match. Padding comes last, so
    // it insets the content inside the border.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.input)
            .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder while nothing has been entered.
        if (value.isEmpty()) T("- - - - -", style.copy(color = Pal.muted3, fontWeight = FontWeight.Normal))
        // Drawn after the placeholder, so the field lies on top of it. The placeholder checks
        // isEmpty, so even spaces hide it.
        inner()
    }
}
