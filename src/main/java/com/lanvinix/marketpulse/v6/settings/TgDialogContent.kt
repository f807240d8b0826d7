package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.DialogBars
import com.lanvinix.marketpulse.v6.portfolio.DialogButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg

// The dialog content: a centered card at most 400dp wide with a title, optional text and extra
// content, a cancel button and a colored confirm button (red when destructive), and a busy spinner
// beside the buttons while the action runs; the buttons are disabled while busy.
@Composable
internal fun TgDialogContent(
    title: String,
    text: String?,
    extra: (@Composable ColumnScope.() -> Unit)?,
    busy: Boolean,
    accent: Color,
    cancel: String,
    onDismiss: () -> Unit,
    confirm: String,
    danger: Boolean,
    onConfirm: () -> Unit,
) {
    DialogBars()
    // The 32dp side padding keeps the card off the screen edges. On a 360dp-wide screen the card
    // is 296dp wide; from 464dp up it stays at 400dp.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The max width is applied before fillMaxWidth, so the card fills the row up to 400dp and
        // is centered beyond that. The shadow comes before clip so the clip does not cut it off.
        // The bottom padding works out to 10dp (18 − 8).
        Column(
            Modifier
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .shadow(elevation = 18.dp, shape = RoundedCornerShape(22.dp))
                .clip(RoundedCornerShape(22.dp))
                .background(TgC.card)
                .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 18.dp - 8.dp),
        ) {
            T(title, tg(19f, FontWeight.Bold))
            if (text != null) {
                VSpace(10.dp)
                T(text, tg(15.5f, color = TgC.text, lineHeight = 23f))
            }
            // Optional inline content slot between the text and the button row.
            if (extra != null) extra()
            VSpace(16.dp)
            // Children pack to the right with 4dp gaps. With the 8dp box, the spinner sits 4 + 8 +
            // 4 = 16dp from the cancel button.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                    Box(Modifier.width(8.dp))
                }
                DialogButton(cancel, accent, enabled = !busy, onDismiss)
                // Only the confirm button turns red for destructive actions; cancel always keeps
                // the accent color.
                DialogButton(confirm, if (danger) Pal.red else accent, enabled = !busy, onConfirm)
            }
        }
    }
}
