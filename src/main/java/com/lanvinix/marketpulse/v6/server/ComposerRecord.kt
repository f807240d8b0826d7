/*
 * Draws the voice-recording controls: a strip with a pulsing red dot and a running timer, and a
 * floating lock pill. RecordingStrip ticks its own clock every 100 ms against the caller's
 * startTime. Depending on `locked`, it shows either a tappable cancel label or a slide-to-cancel
 * hint that follows cancelProgress. LockPill rises and fades its arrow as its progress goes up.
 * The caller drives both through their parameters; they share no state.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.components.PulseDot
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.glass
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

import kotlinx.coroutines.delay

// ══════════════════════════════════════════════════════════════════
//  Recording UI: slide-to-cancel and lock
// ══════════════════════════════════════════════════════════════════

@Composable
fun RecordingStrip(
    startTime: Long,
    cancelProgress: Float,
    locked: Boolean,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holding the current time in state makes each update recompose the strip, and starting it at
    // the current time gives a correct first frame.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on startTime, so a new recording restarts the loop; leaving composition cancels the
    // coroutine at its delay, which ends the otherwise endless loop.
    LaunchedEffect(startTime) {
        // The 100 ms step matches the tenths digit shown by timerText.
        while (true) { now = System.currentTimeMillis(); delay(100) }
    }
    // Clamped so a startTime later than the sampled clock shows 0:00,0 instead of a negative time.
    val ms = (now - startTime).coerceAtLeast(0)
    val accent = LocalAccent.current
    // Recording always reads LTR.
    CompositionLocalProvider(
        LocalLayoutDirection provides
            LayoutDirection.Ltr
    ) {
    // The timer row sits at the start of this box, while the cancel control is centred over the
    // same width.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PulseDot(10.dp, Pal.red)
            HSpace(8.dp)
            T(timerText(ms), tg(15.5f, FontWeight.Medium, TgC.text), maxLines = 1)
        }
        if (locked) {
            // Once locked, a tappable label replaces the slide hint; clip comes before the
            // padding, so the rounded shape covers the padded touch area.
            T(
                tr("لغو","Cancel"), tg(15.5f, FontWeight.Bold, accent),
                Modifier
                    .align(Alignment.Center).clip(RoundedCornerShape(10.dp))
                    .press(onClick = onCancel)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                1
            )
        } else {
            // With cancelProgress at 0.5 the hint is shifted 14 dp left at half opacity; at 1 it
            // is 28 dp left and fully transparent.
            Row(
                Modifier
                    .align(Alignment.Center)
                    .offset(x = (-28 * cancelProgress).dp)
                    .alpha(1f - cancelProgress),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TgIcon(TgIcons.chevronLeft, TgC.text2, 20.dp)
                T(
                    tr("برای لغو بکشید","Slide to cancel"),
                    tg(14.5f, color = TgC.text2),
                    maxLines = 1
                )
            }
        }
    }
    }   // end CompositionLocalProvider (Ltr for recording strip)
}

@Composable
fun LockPill(progress: Float, m: Modifier = Modifier) {
    // Progress lifts the pill up to 14 dp; for example, 0.5 raises it by 7 dp.
    Column(
        m
            .offset(y = (-14 * progress).dp)
            .width(44.dp)
            .glass(22.dp)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // From 0.95 on, the outline lock becomes the filled lock in the accent colour.
        TgIcon(
            if (progress >= .95f) TgIcons.lockFill else TgIcons.lock,
            if (progress >= .95f) LocalAccent.current else TgC.icon,
            20.dp
        )
        // The left chevron rotated 90 degrees points upward, and it fades out completely as
        // progress reaches 1.
        TgIcon(
            TgIcons.chevronLeft, TgC.icon, 20.dp,
            Modifier
                .rotate(90f)
                .alpha(1f - progress)
        )
    }
}

// Formats elapsed milliseconds as m:ss,t (t = tenths of a second).
private fun timerText(ms: Long): String {
    // Example: 75340 ms gives s=75, t=3, m=1, r=15.
    val s = ms / 1000; val t = (ms % 1000) / 100; val m = s / 60; val r = s % 60
    // Seconds are padded to two digits and minutes are neither padded nor capped, so 75340 ms
    // gives "1:15,3" and 3600000 ms gives "60:00,0".
    return "$m:${if (r < 10) "0$r" else "$r"},$t"
}
