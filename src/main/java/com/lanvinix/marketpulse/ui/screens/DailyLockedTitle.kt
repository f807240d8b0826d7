/*
 * Draws the centred heading of the locked daily-video section: a lock icon in the accent colour
 * beside a bold headline, then a centred explanatory paragraph. Both texts are fixed Persian
 * strings stacked in one full-width column.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
internal fun DailyLockedTitle(accent: Color) {
    // The 4dp top padding and 4dp spacing separate the icon row from the paragraph below it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Ic.lock, size = 16.dp, tint = accent)
            T(
                "ویدیوهای روزانه با اشتراک باز می\u200cشود", vz(13.5, FontWeight.ExtraBold),
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        // copy changes only textAlign on the vz style, and fillMaxWidth gives the centring the
        // full width to work in.
        T(
            "هر روز تحلیل عمیق بازار بورس، دلار و طلا و آمارهای بازار — با هر کدام از این دو اشتراک:",
            vz(12.0, lineHeight = 21.0, color = Pal.body).copy(
                textAlign = TextAlign.Center,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
