package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/**
 * Scrub slider + "pos" / speed-chip / "total" row, styled in the accent color.
 *
 * On every value change [onScrubStart] is called, then [onScrub] receives the
 * new position in ms; [onScrubEnd] is called when the drag finishes.
 */
@Composable
fun ScrubRow(
    positionMs: Int,
    totalMs: Int,
    onScrubStart: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubEnd: () -> Unit,
    accent: Color,
    speedLabel: String,
    speedOn: Boolean,
    onSpeed: () -> Unit,
) {
    // Clamped to 0..1 so a position past the end or below zero still puts the thumb on the track.
    // For example, 45000 of 30000 ms gives 1.5, which is drawn as 1.0.
    val progress = (positionMs.toFloat() / totalMs).coerceIn(0f, 1f)
    // value = playback progress; each drag step reports the new position in ms via onScrub.
    Slider(
        value = progress,
        onValueChange = { v ->
            onScrubStart()
            onScrub((v * totalMs).toInt())
        },
        onValueChangeFinished = onScrubEnd,
        colors =
        SliderDefaults
            .colors(
                thumbColor = accent,
                activeTrackColor = accent,
                inactiveTrackColor = Pal.track,
            ),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fa.mmss takes seconds as a Double, so 65500 ms is passed as 65.5.
        T(Fa.mmss(positionMs / 1000.0), vz(10.5, FontWeight.SemiBold, color = Pal.muted2))
        // With SpaceBetween the chip sits between the position on the left and the total on the
        // right.
        SpeedChip(speedLabel, speedOn, accent, onSpeed)
        T(Fa.mmss(totalMs / 1000.0), vz(10.5, FontWeight.SemiBold, color = Pal.muted2))
    }
}
