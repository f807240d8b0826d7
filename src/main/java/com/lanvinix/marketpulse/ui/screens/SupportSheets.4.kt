package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz

// Labelled input box; numeric fields use a bold left-to-right style and the number keyboard.
@Composable
private fun SheetField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    singleLine: Boolean = false,
    numeric: Boolean = false,
    minHeight: Dp = 48.dp,
) {
    val accent = LocalAccent.current
    T(label, vz(11.0, FontWeight.Bold, color = Pal.muted))
    Spacer(Modifier.height(7.dp))
    // Clip and border share the same 14.dp shape so fill and outline line up; padding comes last
    // so text sits inside the border. heightIn sets only a floor, letting multi-line text grow the
    // box.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.input)
            .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The field is controlled: it shows only value, so a caller that ignores onChange leaves
        // the text unchanged. KeyboardType.Number only chooses the soft keyboard; pasted or
        // hardware input can still hold non-digits, so onChange must check them.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = singleLine,
            textStyle = (if (numeric) ltr(vz(13.0, FontWeight.Bold)) else vz(12.5, lineHeight = 22.0)),
            cursorBrush = SolidColor(accent),
            keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
