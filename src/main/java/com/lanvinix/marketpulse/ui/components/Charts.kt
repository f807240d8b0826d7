/*
 * Compose chart widgets, drawn either on a Canvas or as Rows of rounded Boxes. Sparkline and
 * AreaLineChart space their values evenly from the left edge to the right edge and scale each
 * value to a y position. DonutChart turns slice percentages into arc angles, one after another
 * around the ring. ChartAxis and Waveform force left-to-right layout, so items keep data order in
 * right-to-left locales. RecordingBars takes its bar heights from rememberRecordingBars and draws
 * them as bars that stand on the bottom edge.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.data.AllocSlice
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.mono

/** Thin polyline through the points, scaled so that maxValue spans the full height. */
@Composable
fun Sparkline(points: List<Float>, color: Color, maxValue: Float, modifier: Modifier = Modifier, strokeWidth: androidx.compose.ui.unit.Dp = 1.8.dp) {
    Canvas(modifier) {
        // With one point the divisor below would be zero and x would come out NaN, so a line needs
        // at least two points.
        if (points.size < 2) return@Canvas
        val step = size.width / (points.size - 1)
        // A value equal to maxValue reaches the top and zero sits on the bottom. For example,
        // height 100, maxValue 50 and p 25 give y 50. Values above maxValue are drawn above the
        // canvas.
        val scale = size.height / maxValue
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = i * step; val y = size.height - p * scale
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Line chart with a gradient area fill and a marker on the last point. */
@Composable
fun AreaLineChart(values: List<Double>, modifier: Modifier = Modifier, lineColor: Color = Pal.green, cardColor: Color = Pal.card) {
        Canvas(modifier) {
            if (values.size < 2) return@Canvas
            val w = size.width; val h = size.height
            // The minimum value is drawn at h - pad and the maximum at h - pad - inner, so the
            // line stays inside a band with space above and below it.
            val pad = h * 0.08064516f; val inner = h * 0.79032258f
            // A flat series would divide by zero, so range falls back to 1.0 and every point is
            // drawn at h - pad.
            val min = values.min(); val max = values.max(); val range = (max - min).takeIf { it != 0.0 } ?: 1.0
            val step = w / (values.size - 1)
            // For example, min 10, max 20 and v 15 give h - pad - 0.5 * inner.
            fun yOf(v: Double) = (h - pad - ((v - min) / range) * inner).toFloat()
            val line = Path()
            values.forEachIndexed { i, v -> val x = i * step; val y = yOf(v); if (i == 0) line.moveTo(x, y) else line.lineTo(x, y) }
            // The area copies the line and closes it through the bottom corners. This works
            // because the line starts at x 0 and ends at x w.
            val area = Path(); area.addPath(line); area.lineTo(w, h); area.lineTo(0f, h); area.close()
            // The fill fades from alpha 0.32 at the top to fully transparent at the bottom.
            drawPath(area, Brush.verticalGradient(listOf(lineColor.copy(alpha = 0.32f), lineColor.copy(alpha = 0f))))
            drawPath(line, lineColor, style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            val lx = (values.size - 1) * step; val ly = yOf(values.last())
            // The larger circle in cardColor is drawn first, so a halo shows around the smaller
            // dot in the line color.
            drawCircle(cardColor, 5.25.dp.toPx(), Offset(lx, ly)); drawCircle(lineColor, 4.dp.toPx(), Offset(lx, ly))
        }
    }

/** Row of axis labels, always laid out left to right. */
@Composable
fun ChartAxis(labels: List<String>, modifier: Modifier = Modifier) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            labels.forEach { T(it, mono(9.5, color = Pal.muted3)) }
        }
    }
}

/** Portfolio donut. Slices drawn clockwise from -90deg; the selected slice is thicker and opaque. */
@Composable
fun DonutChart(slices: List<AllocSlice>, selected: Int, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Sizes are defined in a 120-unit box. At radius 48 the thick stroke of 17 reaches 56.5,
        // which stays inside the half-size of 60.
        val s = minOf(size.width, size.height) / 120f
        val r = 48f * s
        val stroke = { active: Boolean -> (if (active) 17f else 12f) * s }
        val c = Offset(size.width / 2f, size.height / 2f)
        // -90 degrees is the top of the ring, and positive sweeps run clockwise.
        var acc = -90f
        slices.forEachIndexed { i, sl ->
            val active = i == selected
            val sw = stroke(active)
            // A percentage becomes degrees, so 25 gives 90. If the percentages add up to less than
            // 100 the ring has a gap. If selected matches no index, every slice is drawn thin and
            // faded.
            val sweep = (sl.percent * 3.6f).toFloat()
            drawArc(
                color = sl.color.copy(alpha = if (active) 1f else 0.62f),
                startAngle = acc, sweepAngle = sweep, useCenter = false,
                topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                style = Stroke(width = sw)
            )
            acc += sweep
        }
    }
}

/** Row of colored bars, each with its own height share, always laid out left to right. */
@Composable
fun Waveform(bars: List<Pair<Int, Color>>, modifier: Modifier = Modifier, barWidth: androidx.compose.ui.unit.Dp = 3.dp, gap: androidx.compose.ui.unit.Dp = 3.dp, height: androidx.compose.ui.unit.Dp = 24.dp) {
            // The layout is forced left-to-right so the bars keep list order.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(modifier.height(height), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                    // level is a percentage of the height. At the default 24dp, a level of 50
                    // gives a 12dp bar.
                    bars.forEach { (level, barColor) ->
                        Box(Modifier.width(barWidth).height(height * (level / 100f)).clip(RoundedCornerShape(50)).background(barColor))
                    }
                }
            }
        }

/** Animated recording-level bars. */
@Composable
fun RecordingBars(modifier: Modifier = Modifier, count: Int = 12) {
            val heights = rememberRecordingBars(count).value
            // Alignment.Bottom keeps the bars on a shared baseline, so they grow upward as their
            // heights change.
            Row(modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.Start), verticalAlignment = Alignment.Bottom) {
                heights.forEach { h ->
                    Box(Modifier.width(3.dp).height(h).clip(RoundedCornerShape(2.dp)).background(Pal.red))
                }
            }
        }
