package com.lanvinix.marketpulse.v6.promo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.tg

import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Profit (growth) green from [Pal]; also the default sparkline color. */
val profitGreen: Color get() = Pal.green

/** Grid steps (in %) for the horizontal gridlines. */
private val STEPS = doubleArrayOf(1.0, 2.0, 5.0, 10.0, 20.0, 25.0, 50.0, 100.0, 200.0, 250.0, 500.0, 1000.0)

/** Tiny minimal line+area sparkline for the live asset. */
@Composable
fun PromoSpark(series: List<PromoPoint>, modifier: Modifier = Modifier, color: Color = profitGreen) {
    val ys = remember(series) { series.map { it.r } }
    // Lightweight L→R reveal, keyed on (size, last time) so it only replays when
    // this sparkline's data changes.
    val reveal = remember(series.size, series.lastOrNull()?.t) { Animatable(0f) }
    LaunchedEffect(reveal) { reveal.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
    Canvas(modifier) {
        // px divides by n - 1, so fewer than two points would divide by zero.
        val n = ys.size; if (n < 2) return@Canvas
        val lo = ys.min(); val hi = ys.max()
        // A flat series falls back to span 1.0. Every point then gives (hi - v) = 0 and sits at
        // the top pad.
        val span = (hi - lo).takeIf { it > 1e-9 } ?: 1.0
        val pad = 3.dp.toPx()
        val w = size.width - pad * 2; val h = size.height - pad * 2
        fun px(i: Int) = pad + i * w / (n - 1)
        fun py(v: Double) = pad + ((hi - v) / span).toFloat() * h
        val line = Path()
        ys.forEachIndexed { i, v -> if (i == 0) line.moveTo(px(i), py(v)) else line.lineTo(px(i), py(v)) }
        val area = Path().apply { addPath(line); lineTo(px(n - 1), size.height); lineTo(px(0), size.height); close() }
        // Clip to the revealed slice — line + area draw L→R from the current
        // position; opacity is constant.
        val clipRight = reveal.value * w + pad + pad
        // Area + stroke share the same revealed clip so they stay aligned every frame.
        clipRect(right = clipRight) {
            drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = .30f), color.copy(alpha = 0f))))
            drawPath(line, color, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Current-value marker at the line's tip once the sweep lands
        // (post-reveal only — outside the reveal clip).
        if (reveal.value >= 0.999f) {
            val last = Offset(px(n - 1), py(ys.last()))
            drawCircle(color.copy(alpha = .22f), 4.5.dp.toPx(), last)
            drawCircle(color, 2.4.dp.toPx(), last)
        }
    }
}

/** Growth chart: padded frame, horizontal % gridlines, area+line, per-line
 * overlays (colored by kind), pct pill, drag crosshair + tooltip. */
@Composable
fun PromoGrowthChart(
    basket: PromoBasket,
    lines: List<PromoLine>,
    names: (PromoLineKind) -> String,
    basketName: String,
    modifier: Modifier = Modifier,
    /** Show the % axis gridlines + left labels. */
    showGrid: Boolean = true,
    /** Enables drag-to-scrub with the crosshair tooltip. */
    interactive: Boolean = true,
    /** Single overlay line: draw "<name> <gain>" beside its tip at the
     * current point. */
    singleLineLabel: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    // Values are ratios where 1.0 means 0% growth.
    val ys = remember(basket) { basket.series.map { it.r } }
    // Only a new basket resets this to -1. Lifting the finger leaves the last scrubbed index in
    // place, so the crosshair and tooltip stay and the pill stays hidden.
    var hover by remember(basket) { mutableIntStateOf(-1) }

    // ── Sweeping left→right reveal ──
    // Re-runs when the basket window changes (key) and animates the plot+overlay
    // drawing in from the left over ~1.1 s.
    val reveal = remember(basket.key, basket.to, ys.size) { Animatable(0f) }
    LaunchedEffect(reveal) {
        reveal.animateTo(1f, tween(1100, easing = FastOutSlowInEasing))
    }

    // Hoisted off the per-frame draw path.
    val growthColor = profitGreen
    val gridLine = Pal.line
    // Dot backing, tooltip surface, opaque border, and label styles (pre-built).
    val sheetColor = Pal.sheet
    val labelStyle = tg(10f, FontWeight.Medium, Pal.muted3)
    val axisStyle = labelStyle.copy(textDirection = TextDirection.Ltr)
    val pillStyle = tg(12f, FontWeight.ExtraBold, Color.White).copy(textDirection = TextDirection.Ltr)
    val tipSubStyle = tg(10.5f, FontWeight.Bold, Pal.muted2)
    val tipDateStyle = tg(10.5f, FontWeight.Bold, Pal.muted2)
    val tipNameStyle = tg(11.5f, FontWeight.Medium, Pal.muted2)
    val tipValStyle = tg(13f, FontWeight.ExtraBold, growthColor).copy(textDirection = TextDirection.Ltr)
    val tipValStyleNeg = tg(13f, FontWeight.ExtraBold, Pal.text).copy(textDirection = TextDirection.Ltr)
    val tipPctStyle = tg(12f, FontWeight.Bold, Pal.text).copy(textDirection = TextDirection.Ltr)
    val tipSheet = Pal.sheet
    val borderStrong = Pal.borderStrong
    val rtl = L.isFa
    // Keyed on L.isFa so the separator chosen by L.t follows the language.
    val chartAccessLabel = remember(basket, lines, L.isFa) {
        val growth = basketName + " " + PromoFormat.pct(basket.returnPct)
        val overlays = lines.map { names(it.kind) + " " + PromoFormat.pct(it.pct) }
        (listOf(growth) + overlays).joinToString(L.t("\u060c ", ", "))
    }
    // The wide gutter leaves room for the right-aligned % labels.
    val axisGutter = if (showGrid) 40.dp else 6.dp
    // Keyed on basket, ys.size and axisGutter so pick writes the current hover state, its index
    // range matches the current series length, and it uses the current gutter.
    val gestures = if (interactive) Modifier.pointerInput(basket, ys.size, axisGutter) {
        // Map an x (px, inside the canvas) to the nearest basket index, same
        // padding/width as the draw.
        fun pick(x: Float) {
            val padPx = axisGutter.toPx()
            val rightPad = 10.dp.toPx()
            // Clamping the fraction to 0..1 pins drags past either edge to the first or last
            // index. The width floor of 1px avoids dividing by zero. Example: 340px wide, 40px
            // gutter and 10px right pad leave 290px; x = 185 gives 0.5, which with 11 points
            // rounds to index 5.
            hover = Math.round(((x - padPx) / (size.width - padPx - rightPad).coerceAtLeast(1f)).coerceIn(0f, 1f) * (ys.size - 1))
        }
        // DOWN is observed but never consumed; the gesture is claimed only once
        // a touch has travelled past touchSlop with horizontal dominance — that's
        // a scrub. A vertical or ambiguous drag is left to the parent.
        val touchSlopPx = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false lets tracking start even when another handler already
            // consumed the DOWN.
            val down = awaitFirstDown(requireUnconsumed = false)
            val downPos = down.position
            val start = downPos.x
            val startY = downPos.y
            var claimed = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // If the tracked pointer is gone from the event, the gesture ends without a scrub.
                val change = event.changes.firstOrNull { it.id == down.id }
                    ?: break
                if (!change.pressed) break // finger lifted → done
                val pos = change.position
                val dx = pos.x - start
                val dy = pos.y - startY
                if (!claimed) {
                    val pastSlop =
                        abs(dx) > touchSlopPx || abs(dy) > touchSlopPx
                    // Inside the slop nothing is consumed, so a parent scroller can still take the
                    // gesture.
                    if (!pastSlop) continue
                    // A tie (|dy| == |dx|) falls through and is claimed as horizontal.
                    if (abs(dy) > abs(dx)) break // vertical → parent
                    claimed = true // horizontal → we own it
                }
                change.consume()
                pick(pos.x)
            }
        }
    } else Modifier
    Canvas(
        modifier
            .then(gestures)
            .semantics { contentDescription = chartAccessLabel },
    ) {
        // px divides by n - 1; also, first() and last() below need a point.
        val n = ys.size; if (n < 2) return@Canvas
        val padPx = axisGutter.toPx()
        val rightPad = 10.dp.toPx(); val topPad = 24.dp.toPx(); val botPad = 22.dp.toPx()
        val w = (size.width - padPx - rightPad).coerceAtLeast(1f)
        val h = (size.height - topPad - botPad).coerceAtLeast(1f)
        fun px(i: Int) = padPx + i * w / (n - 1)

        // Y-range includes 0% (ratio 1.0) so 0 is on-canvas, plus every
        // overlay's non-null point.
        var lo = minOf(1.0, ys.min())
        var hi = ys.max()
        lines.forEach { l -> l.series.forEach { v -> if (v != null) { lo = min(lo, v); hi = max(hi, v) } } }
        val rawSpan = hi - lo
        // Adds 6% headroom on both ends. Example: 0.95..1.25 has span 0.30, so pad 0.018 gives
        // 0.932..1.268. A flat series uses 0.01, so the span never collapses to zero.
        val pad = (if (rawSpan > 1e-9) rawSpan else 0.01) * 0.06
        lo -= pad; hi += pad
        val span = hi - lo
        fun py(v: Double) = topPad + ((hi - v) / span).toFloat() * h
        val baseY = topPad + h

        // Gridlines + left labels at sensible % steps (skipped entirely when
        // showGrid is off — only the baseline below remains).
        if (showGrid) {
            // Ratios become percent: 1.25 → +25, 0.95 → -5.
            val pLo = (lo - 1) * 100; val pHi = (hi - 1) * 100
            // Picks the smallest step that gives at most 4 intervals. Example: -6.8%..26.8% spans
            // 33.6, and 33.6 / 10 = 3.36, so step 10 draws lines at 0, 10 and 20.
            val step = STEPS.firstOrNull { (pHi - pLo) / it <= 4 } ?: 1000.0
            var t0 = ceil(pLo / step) * step
            // The 1e-9 tolerance keeps the top line when repeated addition lands just above pHi.
            while (t0 <= pHi + 1e-9) {
                val y = py(1 + t0 / 100)
                // The 0% line is drawn thicker as the reference.
                drawLine(gridLine, Offset(padPx, y), Offset(size.width - rightPad, y), strokeWidth = if (t0 == 0.0) 1.6f else 1f)
                val sign = if (t0 > 0) "+" else ""
                // Whole steps print without decimals. Locale.US keeps ASCII digits and a '.'
                // separator whatever the device locale.
                val digits = if (abs(t0 - floor(t0)) < 1e-9) t0.toLong().toString() else "%.1f".format(Locale.US, t0)
                val lbl = measurer.measure(sign + digits + "%", style = axisStyle)
                // Labels end 6dp left of the plot and are centred on their gridline.
                drawText(lbl, topLeft = Offset(padPx - 6.dp.toPx() - lbl.size.width, y - lbl.size.height / 2f))
                t0 += step
            }
        } else {
            val y0 = py(1.0)
            drawLine(gridLine, Offset(padPx, y0), Offset(size.width - rightPad, y0), strokeWidth = 1.4f)
        }

        // Date x-labels.
        val t0 = measurer.measure(PromoText.date(basket.series.first().t, true), style = labelStyle)
        drawText(t0, topLeft = Offset(padPx, size.height - botPad + 5.dp.toPx()))
        val t1 = measurer.measure(PromoText.toLabel(basket.series.last().t), style = labelStyle)
        drawText(t1, topLeft = Offset(size.width - rightPad - t1.size.width, size.height - botPad + 5.dp.toPx()))

        // ── Plot + overlays: one sweep. The reveal window
        //     [0, padPx+w*reveal+rightPad] clips the basket and every overlay,
        //     so they are drawn left→right together behind the same moving
        //     cursor. Overlays draw behind the basket.
        val revealedRight = padPx + w * reveal.value + rightPad
        clipRect(right = revealedRight) {
            // Null points are skipped.
            lines.forEach { l ->
                val op = Path(); var started = false
                l.series.forEachIndexed { i, v ->
                    if (v != null) {
                        // started stays true across nulls, so a gap is bridged by a straight
                        // segment from the previous non-null point.
                        if (started) op.lineTo(px(i), py(v)) else { op.moveTo(px(i), py(v)); started = true }
                    }
                }
                if (started) drawPath(op, PromoLineStyle.color(l.kind), style = PromoLineStyle.stroke(this, l.kind))
            }
            val line = Path(); ys.forEachIndexed { i, v -> if (i == 0) line.moveTo(px(i), py(v)) else line.lineTo(px(i), py(v)) }
            val area = Path().apply { addPath(line); lineTo(px(n - 1), baseY); lineTo(px(0), baseY); close() }
            drawPath(area, Brush.verticalGradient(listOf(growthColor.copy(alpha = .22f), growthColor.copy(alpha = .02f)), startY = topPad, endY = baseY))
            drawPath(line, growthColor, style = Stroke(width = 2.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        // Current-value % pill + dot at the cap — appears only once the sweep
        // lands, outside the reveal clip; skipped while a drag-scrub shows the
        // crosshair instead.
        if (reveal.value >= 0.999f && hover < 0) {
            val lx = px(n - 1); val ly = py(ys.last())
            drawCircle(sheetColor, 6.dp.toPx(), Offset(lx, ly))
            drawCircle(growthColor, 4.dp.toPx(), Offset(lx, ly))
            val pill = measurer.measure(PromoFormat.pct(basket.returnPct), style = pillStyle)
            val pw = pill.size.width + 12.dp.toPx(); val ph = pill.size.height + 4.dp.toPx()
            // Keeps the pill inside the plot's left edge and the canvas top.
            val pillX = (lx - pw + 6.dp.toPx()).coerceAtLeast(padPx); val pillY = (ly - ph - 9.dp.toPx()).coerceAtLeast(0f)
            drawRoundRect(growthColor, Offset(pillX, pillY), Size(pw, ph), CornerRadius(ph / 2))
            drawText(pill, topLeft = Offset(pillX + 6.dp.toPx(), pillY + 2.dp.toPx()))

            // ── Single overlay line: name+% beside its tip, placed below the
            //     line's points under the label, or above them when that would
            //     cross the baseline. ──
            if (singleLineLabel && lines.size == 1) {
                val ln = lines[0]
                val text = names(ln.kind) + " " + PromoFormat.pctInText(ln.pct)
                val lab = measurer.measure(text, style = tipSubStyle)
                // Right-aligned to the last x, but never starting left of the plot.
                val lBlock = (px(n - 1) - lab.size.width).coerceAtLeast(padPx)
                val rBlock = lBlock + lab.size.width
                // Lowest and highest y of the points under the label's span.
                var lYmin = Float.POSITIVE_INFINITY; var lTop = Float.NEGATIVE_INFINITY
                ln.series.forEachIndexed { i, v ->
                    if (v != null) {
                        val x = px(i)
                        if (x >= lBlock - 2.dp.toPx() && x <= rBlock + 2.dp.toPx()) {
                            // lTop keeps the largest y (the lowest point on screen) and lYmin the
                            // smallest, within 2dp of the label's span.
                            lTop = max(lTop, py(v)); lYmin = min(lYmin, py(v))
                        }
                    }
                }
                // No non-null overlay point under the label means there is nothing to avoid, and
                // the label is not drawn.
                if (lTop.isFinite()) {
                    val gap = 5.dp.toPx()
                    val below = lTop + gap
                    // Below is preferred. It flips above the highest point under the label only if
                    // below would cross the baseline, and it never rises above topPad.
                    val ly2 = if (lab.size.height + below <= baseY) below
                              else (lYmin - gap - lab.size.height).coerceAtLeast(topPad)
                    drawText(lab, topLeft = Offset(lBlock, ly2))
                }
            }
        }

        // Crosshair + dots + tooltip.
        val sel = hover
        // The range check also covers -1, which means no scrub.
        if (sel in 0..<n) {
            val hx = px(sel)
            drawLine(borderStrong, Offset(hx, topPad), Offset(hx, baseY), strokeWidth = 1f)
            // getOrNull skips overlays that are shorter than the basket or null at this index, so
            // they get no dot and no tooltip row.
            lines.forEach { l -> l.series.getOrNull(sel)?.let { v ->
                val sy = py(v)
                drawCircle(sheetColor, 5.dp.toPx(), Offset(hx, sy))
                drawCircle(PromoLineStyle.color(l.kind), 3.2.dp.toPx(), Offset(hx, sy))
            } }
            drawCircle(sheetColor, 6.dp.toPx(), Offset(hx, py(ys[sel])))
            drawCircle(growthColor, 4.dp.toPx(), Offset(hx, py(ys[sel])))

            data class TipRow(val color: Color, val name: TextLayoutResult, val value: TextLayoutResult)
            val rows = mutableListOf(
                TipRow(growthColor, measurer.measure(basketName, style = tipNameStyle),
                    measurer.measure(PromoFormat.pct((ys[sel] - 1) * 100),
                        style = if (ys[sel] > 1) tipValStyle else tipValStyleNeg)),
            )
            lines.forEach { l -> l.series.getOrNull(sel)?.let { v ->
                rows.add(TipRow(PromoLineStyle.color(l.kind), measurer.measure(names(l.kind), style = tipNameStyle),
                    measurer.measure(PromoFormat.pct((v - 1) * 100), style = tipPctStyle)))
            } }
            val dateTxt = measurer.measure(PromoText.date(basket.series[sel].t, true), style = tipDateStyle)

            val m = 8.dp.toPx(); val rGap = 3.dp.toPx(); val nameGap = 10.dp.toPx(); val valGap = 6.dp.toPx(); val dashGap = 12.dp.toPx()
            // All rows share the widest row's width, so values line up on one edge.
            val rowW = rows.maxOf { it.name.size.width + (nameGap + valGap) + dashGap + it.value.size.width }
            val bw = max(dateTxt.size.width.toFloat(), rowW) + 2 * m
            val bh = dateTxt.size.height + rows.sumOf { r -> max(r.name.size.height, r.value.size.height).toDouble() + rGap }.toFloat() + 2 * m
            // Past the middle of the plot, the tooltip flips to the left of the crosshair so it
            // grows away from the near edge.
            var tx = if (hx - padPx > w / 2) hx - 10.dp.toPx() - bw else hx + 10.dp.toPx()
            // The upper bound is floored at 0 because coerceIn throws when max < min, which
            // happens when the tooltip is wider than the canvas.
            tx = tx.coerceIn(0f, (size.width - bw).coerceAtLeast(0f))
            val ty = 2.dp.toPx()
            drawRoundRect(tipSheet, Offset(tx, ty), Size(bw, bh), CornerRadius(9.dp.toPx()))
            drawRoundRect(borderStrong, Offset(tx, ty), Size(bw, bh), CornerRadius(9.dp.toPx()), style = Stroke(1f))
            var y = ty + m
            drawText(dateTxt, topLeft = Offset(tx + (bw - dateTxt.size.width) / 2f, y)); y += dateTxt.size.height + rGap
            rows.forEach { r ->
                val rh = max(r.name.size.height, r.value.size.height).toFloat(); val cy = y + rh / 2
                // Right-to-left layout anchors the dash + name from the panel's
                // right edge and the value at the left; left-to-right mirrors it.
                val dashStart = if (rtl) tx + bw - m - nameGap else tx + m
                val dashEnd = dashStart + nameGap
                drawLine(r.color, Offset(dashStart, cy), Offset(dashEnd, cy), strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                val nameX = if (rtl) dashStart - valGap - r.name.size.width else dashEnd + valGap
                drawText(r.name, topLeft = Offset(nameX, cy - r.name.size.height / 2f))
                val valX = if (rtl) tx + m else tx + bw - m - r.value.size.width
                drawText(r.value, topLeft = Offset(valX, cy - r.value.size.height / 2f))
                y += rh + rGap
            }
        }
    }
}
