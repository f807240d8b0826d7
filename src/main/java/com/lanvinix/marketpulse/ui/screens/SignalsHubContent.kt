/*
 * Emits the signals-hub heading and a muted subtitle, separated by a 4 dp Spacer, as the content
 * of one LazyColumn item.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Signals-hub intro inside the LazyColumn: heading + subtitle. */
@Composable
fun LazyItemScope.SignalsHubContent() {
    // At size 17.5 and ExtraBold, this is the largest text among these screen pieces.
    T(
        "چه کار کنم؟",
        style = vz(size = 17.5, weight = FontWeight.ExtraBold),
    )
    Spacer(Modifier.height(4.dp))
    // No maxLines is set, so the subtitle may wrap; line height 20 spaces those lines.
    T(
        "هر بخش را جدا باز کنید — کارها از خبرها جدا شده\u200cاند.",
        style = vz(size = 11.5, lineHeight = 20.0, color = Pal.muted2),
    )
}
