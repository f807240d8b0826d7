/*
 * Draws a one-row bar for a list of pinned messages: a column of up to five indicator stripes,
 * then a header and a one-line preview for the entry at the clamped index, then a trailing icon.
 * Tapping the row calls onTap. When pinned is true, the trailing icon is a close button that calls
 * onUnpin; otherwise it is a static icon.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.glass
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tr

/**
 * Equals the bar's footprint: 8dp of top padding plus the 48dp row height gives 56dp.
 */
val PinnedBarSpace: Dp = 56.dp

@Composable
fun PinnedBar(entries: List<PinnedEntry>, index: Int, pinned: Boolean, onTap: () -> Unit, onUnpin: () -> Unit, modifier: Modifier = Modifier) {
    // Empty input draws nothing. This also keeps shown - 1 from going negative, which would make
    // the coerceIn calls below throw.
    if (entries.isEmpty()) return
    val accent = com.lanvinix.marketpulse.v6.accent
    val shown = entries.size
    val active = index.coerceIn(0, shown - 1)
    Row(modifier.padding(top = 8.dp).fillMaxWidth().height(48.dp).glass(16.dp)
            .press(onClick = onTap).padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // At most five indicator bars, kept centered on the active entry where possible.
        val bars = minOf(shown, 5)
        // Example: with 8 entries and active 6, the start is 6 - 2 = 4, clamped to 8 - 5 = 3. The
        // stripes then cover entries 3 to 7, and the highlight sits on the fourth stripe.
        val start = (active - bars / 2).coerceIn(0, shown - bars)
        Column(Modifier.width(3.dp).height(32.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start) {
            for (i in start until start + bars) {
                val c = if (i == active) accent else accent.copy(alpha = 0.3f)
                // weight(1f) splits whatever height the 2dp gaps leave in the 32dp column evenly
                // among the stripes.
                Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(2.dp)).background(c))
            }
        }
        HSpace(10.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // The number is 1-based and appears only when there is more than one entry.
            val header = if (shown == 1) tr("پیام سنجاق\u200cشده", "Pinned message")
                         else tr("پیام سنجاق\u200cشده #${active + 1}", "Pinned message #${active + 1}")
            T(header, tg(13f, FontWeight.Bold, accent), maxLines = 1)
            // Newlines become spaces so the preview fills its single line instead of ending at the
            // first break.
            T(entries[active].text.replace('\n', ' '), tg(13.5f, color = TgC.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (pinned) {
            Box(Modifier.size(40.dp).clip(CircleShape).press(onClick = onUnpin), contentAlignment = Alignment.Center) {
                TgIcon(TgIcons.close, TgC.icon, 20.dp, contentDescription = tr("برداشتن سنجاق", "Unpin"))
            }
        } else {
            // When pinned is false, this box adds no click handler of its own.
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                TgIcon(TgIcons.keep, TgC.icon, 20.dp)
            }
        }
    }
}
