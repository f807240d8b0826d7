package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

import java.util.Locale
import kotlin.math.abs

private const val FLING_MIN_DP = 400

val YtRed = Color(0xFFFF0000)

private val Scrim = Color(0x4D000000)
private val CircleBg = Color(0x59000000)
private val White70 = Color(0xB3FFFFFF)

val SpeedSteps = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

// ── helpers ───────────────────────────────────────────────────────────────────

fun ytClock(ms: Int): String {
    // Negative input shows as 0:00. Integer division drops leftover milliseconds, so 1999 ms gives
    // "0:01".
    val s = (ms.coerceAtLeast(0) / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Locale.US keeps the digits ASCII whatever the device locale is. Example: 3725000 ms gives
    // "1:02:05" and 65000 ms gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
    else "%d:%02d".format(Locale.US, m, sec)
}

fun speedText(s: Float): String {
    // The 0.01 tolerance lets float values near 1 still show the localized label.
    if (abs(s - 1f) < 0.01f) return L.t("عادی", "Normal")
    // Example: 2f gives "2x", 1.5f gives "1.5x" and 0.25f gives "0.25x".
    val whole = s.toInt()
    // Whole speeds print without a fraction, others drop trailing zeros.
    return (if (s == whole.toFloat()) whole.toString() else s.toString().trimEnd('0').trimEnd('.')) + "x"
}

// ── composables: circular / bare / chip buttons ───────────────────────────────

@Composable
fun RoundButton(icon: ImageVector, diameter: Dp, iconSize: Dp, description: String, background: Color = CircleBg, onClick: () -> Unit) {
    // Clip comes before background, so the fill is drawn as a circle.
    Box(
        modifier = Modifier.size(diameter).clip(CircleShape).background(background).press(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TgIcon(icon, Color.White, iconSize, contentDescription = description) }
}

@Composable
fun BareButton(icon: ImageVector, iconSize: Dp, description: String, onClick: () -> Unit) {
    // The fixed 48dp box sets the hit area whatever iconSize is.
    Box(modifier = Modifier.size(48.dp).clip(CircleShape).press(onClick = onClick), contentAlignment = Alignment.Center) {
        TgIcon(icon, Color.White, iconSize, contentDescription = description)
    }
}

@Composable
fun SpeedChip(label: String, onClick: () -> Unit) {
    // Padding comes after press, so the padded area is clickable too.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(CircleBg).press(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(YtIcons.speed, Color.White, 16.dp)
        Spacer(Modifier.width(4.dp))
        T(label, style = tg(13f, FontWeight.Bold, Color.White, 16f).ltr(), maxLines = 1)
    }
}
