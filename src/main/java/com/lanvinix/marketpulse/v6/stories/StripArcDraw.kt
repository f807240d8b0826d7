/*
 * Draws an upload ring behind a tile. A faint circle in the accent colour comes first. Over it
 * goes an arc that starts at twelve o'clock, whose sweep follows upload progress, or a full red
 * ring once the upload has failed.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal

internal class StripArcDraw(
    private val accent: Color,
    private val failed: Boolean,
    private val upload: StoryUpload,
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) = with(drawBehind) {
        val stroke = 3.dp.toPx()
        val radius = size.minDimension / 2f
        // Insetting the arc by half the stroke keeps the whole stroke inside the bounds. For a 64
        // px box with a 3 px stroke, the arc's rect is 61 px, placed at 1.5 px.
        val half = stroke / 2f
        // Faint full ring behind the progress arc
        drawCircle(accent.copy(alpha = 0.18f), radius = radius - half, style = Stroke(stroke))
        val color = if (failed) Pal.red else accent
        // Progress is clamped to 0.02..1. A fresh upload still shows a 7.2 degree stub, 0.5 sweeps
        // 180 degrees, and anything above 1 stops at a full circle.
        val sweep = if (!failed) 360f * upload.progress.coerceIn(0.02f, 1f) else 360f
        drawArc(
            color,
            startAngle = -90f,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(half, half),
            size = Size(size.width - stroke, size.height - stroke),
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}
