/*
 * Shows the daily-videos section header as one LazyColumn item in ExtraBold 12.5 with the muted
 * color.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Videos screen section header inside the LazyColumn: "آخرین ویدیوهای روزانه". */
@Composable
fun LazyItemScope.VideosScreenContent() {
    val style = vz(size = 12.5, weight = FontWeight.ExtraBold, color = Pal.muted)
    // The padding is 4 dp at start, top and end, with none below; start and end follow layout
    // direction, so start is the right edge in a right-to-left layout.
    T("آخرین ویدیوهای روزانه", style = style, modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp))
}
