package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import java.util.Locale

/**
 * Whole numbers get thousands separators. Any value with a fraction, and NaN or infinity, get two
 * decimals instead.
 */
private fun fmtQty(q: Double): String {
    // toLong truncates, so the equality holds only when q has no fraction and fits in a Long.
    val l = q.toLong()
    if (q == l.toDouble()) {
        // whole number → group thousands with ','
        val s = l.toString()
        return buildString { s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) append(',')
            append(c)
        } }
    }
    // Locale.US keeps '.' as the decimal separator whatever the device locale, so 2.5 becomes
    // "2.50".
    return "%.2f".format(Locale.US, q)
}

// ── Style helpers ──
@Composable private fun plColor(d: Double): Color = if (d > 0) Pal.green else if (d < 0) Pal.red else Pal.body

// ── Tiny subviews ──

@Composable private fun Line(label: String, value: String, valueColor: Color, ltr: Boolean = false, suffix: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only the label is weighted, so the value keeps its natural width and the label wraps
        // into what is left.
        T(label, style = vz(11.0, FontWeight.Bold, color = Pal.muted), modifier = Modifier.weight(1f), maxLines = 2)
        Spacer(Modifier.width(6.dp))
        val style = vz(12.0, FontWeight.ExtraBold, color = valueColor)
        T(value, style = if (ltr) style.ltr() else style, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (suffix != null) { Spacer(Modifier.width(4.dp)); T(suffix, style = style, maxLines = 1) }
    }
}

@Composable private fun Cell(modifier: Modifier = Modifier, caption: String, value: String, footer: String, valueColor: Color, extra: String? = null) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Pal.inner).padding(horizontal = 11.dp, vertical = 10.dp)) {
        T(caption, style = vz(10.0, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
        Spacer(Modifier.height(5.dp))
        T(value, style = vz(13.5, FontWeight.ExtraBold, color = valueColor).ltr(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(footer, style = vz(9.5, FontWeight.Bold, color = Pal.muted2), maxLines = 1)
            if (extra != null) {
                Spacer(Modifier.width(6.dp))
                T(extra, style = vz(10.5, FontWeight.ExtraBold, color = valueColor).ltr(), maxLines = 1)
            }
        }
    }
}
