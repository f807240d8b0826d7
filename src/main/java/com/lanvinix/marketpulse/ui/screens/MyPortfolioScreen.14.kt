package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.HoldingEventPreview
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import androidx.compose.foundation.layout.Spacer

// Box that displays a holding event preview: its headline,
// quantity lines, notes, warning and kind label.
@Composable
private fun EvtPreviewBox(p: HoldingEventPreview) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .padding(horizontal = 12.dp, vertical = 11.dp),
    ) {
        T("اگر تایید کنید، این می‌شود", vz(12.0, FontWeight.ExtraBold))
        // With no lines, one quantity line built from q0 and q1 is shown instead; otherwise every
        // line is shown and q0/q1 are not.
        if (p.lines.isEmpty()) {
            Spacer(Modifier.height(8.dp))
            T(tpl("تعداد سهم شما: {q0} به {q1}", "q0" to Fa.d(fmtQty(p.q0)), "q1" to Fa.d(fmtQty(p.q1))), vz(11.0, FontWeight.Bold, 19.0, Pal.text))
        } else p.lines.forEach { ln ->
            Spacer(Modifier.height(8.dp))
            T(ln, vz(11.0, FontWeight.Bold, 19.0, Pal.text))
        }
        // Each row gets its own 8dp spacer, so an empty notes list adds no space.
        p.notes.forEach { n -> Spacer(Modifier.height(8.dp)); T(n, vz(10.0, lineHeight = 18.0, color = Pal.muted2)) }
        // A null or blank warning draws nothing, not even its spacer.
        p.warning?.takeIf { it.isNotBlank() }?.let { w -> Spacer(Modifier.height(8.dp)); T(w, vz(10.0, FontWeight.Bold, 18.0, Pal.red)) }
        // A blank kind label is skipped the same way, leaving no trailing gap.
        if (p.kindLabel.isNotBlank()) { Spacer(Modifier.height(8.dp)); T(p.kindLabel, vz(10.0, lineHeight = 18.0, color = Pal.muted2)) }
    }
}
