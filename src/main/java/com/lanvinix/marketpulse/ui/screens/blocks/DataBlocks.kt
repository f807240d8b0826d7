/*
 * Renders two kinds of popup block as rounded panels on the inner background. The key-value view
 * stacks one row per entry with hairline dividers between them. The countdown view turns a
 * deadline and a caller-supplied current time into an optional day count plus an hh:mm:ss clock.
 * Neither view holds state, so the countdown only changes when the caller recomposes it with a new
 * nowMs.
 */
package com.lanvinix.marketpulse.ui.screens.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

import java.util.Locale

// ── key_value ───────────────────────────────────────────────────────────────

@Composable
internal fun KeyValueBlockView(b: PopupBlock.KeyValue) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn before every row except the first, so n rows get n-1 lines, and an
        // empty list draws only the padded panel.
        b.rows.forEachIndexed { i, row ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label takes the leftover width through weight, so the value and unit keep
                // their natural width and a long label wraps to two lines instead of pushing them
                // out.
                T(row.label, vz(11.5, FontWeight.Medium, color = Pal.muted),
                    maxLines = 2, modifier = Modifier.weight(1f))
                T(row.value, ltr(vz(12.5, FontWeight.Bold, color = toneColor(row.tone))),
                    maxLines = 1)
                // The unit shows only when it is non-null and not blank; a blank unit adds neither
                // text nor the 4 dp spacer.
                row.unit?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.size(4.dp))
                    T(it, vz(10.0, FontWeight.Medium, color = Pal.muted2),
                        maxLines = 1)
                }
            }
        }
    }
}

// ── countdown ───────────────────────────────────────────────────────────────

@Composable
internal fun CountdownBlockView(b: PopupBlock.Countdown, nowMs: Long) {
    // Milliseconds until the end; zero or negative means the deadline has passed.
    val remaining = b.endsAtMs - nowMs
    // Once expired, this shows expiredText if it is set, otherwise it renders nothing, and the
    // clock is skipped.
    if (remaining <= 0L) {
        b.expiredText?.let {
            T(it, vz(12.0, FontWeight.Bold, 23.0, Pal.muted2))
        }
        return
    }
    // Integer division drops the sub-second part, so 1,999 ms left shows as 00:00:01. For example,
    // 90,061,000 ms is 90,061 s, which gives 1 day and h, m, s of 1 each.
    val totalSec = remaining / 1000
    val days = totalSec / 86_400
    // Hours are taken modulo a day so they stay within 0–23 once whole days are split out.
    val h = (totalSec % 86_400) / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Locale.US keeps the format's digits and zero padding fixed whatever the device locale is.
    val clock = Fa.d(String.format(Locale.US, "%02d:%02d:%02d", h, m, s))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!b.label.isNullOrBlank()) {
            T(b.label, vz(11.5, FontWeight.Medium, color = Pal.muted),
                maxLines = 2, modifier = Modifier.weight(1f))
        } else {
            // With no label, this spacer still takes the free width, so the clock stays pushed to
            // the end.
            Spacer(Modifier.weight(1f))
        }
        // The day part appears only when at least one whole day remains.
        if (days > 0) {
            T("${Fa.d(days)} روز و", vz(11.5, FontWeight.Bold, color = Pal.body),
                maxLines = 1)
            Spacer(Modifier.size(5.dp))
        }
        T(clock, ltr(vz(13.0, FontWeight.ExtraBold)), maxLines = 1)
    }
}
