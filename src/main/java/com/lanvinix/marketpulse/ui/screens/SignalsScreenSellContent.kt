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

/** Advice box content on the signals screen: the entered capital comes to less than one share of this sale. */
@Composable
fun ColumnScope.SignalsScreenSellContent() {
    // This box has the same layout as the other advice boxes: a bold 10.5 line, a 3.dp gap and a
    // muted note.
    T(
        "با سرمایه\u200cای که وارد کرده\u200cاید، سهم این فروش کمتر از یک سهم می\u200cشود",
        style = vz(size = 10.5, weight = FontWeight.Bold, color = Pal.body), maxLines = 2,
    )
    Spacer(Modifier.height(3.dp))
    // The note is short enough for maxLines = 1.
    T(
        "تصمیم با خودتان",
        style = vz(size = 10.5, lineHeight = 17.0, color = Pal.muted2), maxLines = 1,
    )
}
