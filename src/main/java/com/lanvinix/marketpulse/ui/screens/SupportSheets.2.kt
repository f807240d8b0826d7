package com.lanvinix.marketpulse.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa

/** Ticket file picker (≤5 files, ≤15 MB each, any format). */
@Composable
private fun TicketFilePicker(
    list: List<Docs.Picked>,
    enabled: Boolean,
    onAdd: () -> Unit,
    onRemove: (Uri) -> Unit,
    ) = Column(Modifier.fillMaxWidth()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tap handler is attached only when enabled, so a disabled picker ignores taps and
        // just greys the label.
        Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Pal.pill)
            .then(if (enabled) Modifier.tap(onClick = onAdd) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp)) {
            T("افزودن فایل", vz(11.5, FontWeight.Bold,
                color = if (enabled) Pal.pillFg else Pal.muted), maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        // The count is shown against a fixed 5, the same figure as in the hint text below; this
        // row does not block onAdd when the list is full.
        T("${Fa.d(list.size)}/${Fa.d(5)}",
            vz(10.0, color = Pal.muted3), maxLines = 1)
    }
    Spacer(Modifier.height(7.dp))
    T(
        "حداکثر ${Fa.d(5)} فایل، هر کدام تا " +
            "${Fa.d(15)} مگابایت — هر فرمتی (عکس، PDF، Word، Excel، ZIP …)",
        vz(9.5, lineHeight = 17.0, color = Pal.muted3),
    )
    for (f in list) {
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.tile)
                .padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the name take all the width the remove button leaves, so a long
            // name is cut with an ellipsis instead of pushing the button off the row.
            Column(Modifier.weight(1f)) {
                T(f.name, vz(12.0, FontWeight.SemiBold, color = Pal.text), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // A size of zero or less hides the size line instead of showing a zero.
                if (f.size > 0L) {
                    Spacer(Modifier.height(3.dp))
                    T(Fa.bytes(f.size), vz(9.5, color = Pal.muted2),
                        maxLines = 1)
                }
            }
            // Removal is keyed by the file's Uri, not its position in the list.
            Box(Modifier.clip(RoundedCornerShape(9.dp)).background(Pal.redBgWeak)
                .then(if (enabled) Modifier.tap { onRemove(f.uri) } else Modifier)
                .padding(horizontal = 11.dp, vertical = 7.dp)) {
                T("حذف فایل", vz(10.5, FontWeight.Bold, color = Pal.red), maxLines = 1)
            }
        }
    }
}
