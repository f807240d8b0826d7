package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Colour longs are read as 0xAARRGGBB.
 */
fun look(
    colors: LongArray,
    pill: Long,
    pattern: WallPattern? = null,
    ink: Long = 0,
) = WallLook(colors.map { Color(it) }, Color(pill), pattern, Color(ink))

/** A tile of market-themed line icons (trend lines, candlesticks, a percent sign, rings,
 *  bars, a magnifier) scattered asymmetrically, all built into one Path. */
private fun marketIconsTile(): Path = Path().apply {
    fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        addRoundRect(RoundRect(x, y, x + w, y + h, CornerRadius(r)))
    // The oval's bounds are a square of side 2r around the centre.
    fun circle(cx: Float, cy: Float, r: Float) = addOval(Rect(Offset(cx, cy), r))

    // rising trend line with arrowhead
    moveTo(12f, 40f); lineTo(26f, 26f); lineTo(34f, 33f); lineTo(48f, 18f)
    // The arrowhead is a separate subpath meeting the line's end at (48, 18).
    moveTo(40f, 18f); lineTo(48f, 18f); lineTo(48f, 26f)
    // candlesticks
    moveTo(86f, 10f); lineTo(86f, 44f)
    moveTo(100f, 18f); lineTo(100f, 50f)
    rrect(81f, 17f, 10f, 18f, 2.5f)
    rrect(95f, 25f, 10f, 16f, 2.5f)
    // percent sign
    circle(124f, 70f, 4.5f)
    circle(140f, 88f, 4.5f)
    moveTo(142f, 66f); lineTo(122f, 92f)
    // concentric rings
    circle(32f, 92f, 12f)
    circle(32f, 92f, 7f)
    // falling trend line with arrowhead
    moveTo(66f, 78f); lineTo(80f, 92f); lineTo(88f, 85f); lineTo(102f, 100f)
    moveTo(94f, 100f); lineTo(102f, 100f); lineTo(102f, 92f)
    // small bars
    moveTo(118f, 140f); lineTo(118f, 128f)
    moveTo(128f, 140f); lineTo(128f, 120f)
    moveTo(138f, 140f); lineTo(138f, 112f)
    // magnifier
    circle(58f, 128f, 8f); moveTo(64f, 134f); lineTo(72f, 142f)
    // scattered dots for the doodle look
    circle(62f, 52f, 1.6f); circle(10f, 136f, 1.6f); circle(112f, 62f, 1.6f)
}

fun patternPath(p: WallPattern): Path = when (p) {
    // The doodle tile stamped three times: at the origin and offset diagonally down-left and down-right.
    WallPattern.Doodles -> Path().apply {
        val tile = doodleTile(1f)
        addPath(tile)
        // The copies sit 130 left and right and 260 down from the original.
        addPath(tile, Offset(-130f, 260f))
        addPath(tile, Offset(130f, 260f))
    }
    // Two dots on the tile diagonal.
    WallPattern.Dots -> Path().apply {
        addOval(Rect(Offset(6f, 6f), 1.7f))
        addOval(Rect(Offset(18f, 18f), 1.7f))
    }
    // Grid lines every 24, overshooting the edges slightly.
    WallPattern.Grid -> Path().apply {
        val step = 24f
        var i = step
        // i < 96 draws lines at 24, 48 and 72 only.
        while (i < 96f) {
            moveTo(i, -2f); lineTo(i, 98f)
            moveTo(-2f, i); lineTo(98f, i)
            i += step
        }
    }
    // Two sine waves with a period of 120 and amplitude 4, the second one phase-shifted.
    WallPattern.Waves -> Path().apply {
        for ((baseY, phase) in listOf(10f to 0f, 28f to 60f)) {
            var x = -6f
            // A phase of 60 is half the 120 period, so the second wave runs opposite to the first.
            moveTo(x, baseY + 4f * sin((x + phase) * (2f * PI.toFloat()) / 120f))
            // From -6 in steps of 3, the last point lands at 126, so each wave overshoots both
            // ends of a 120-wide period.
            while (x < 126f) { x += 3f; lineTo(x, baseY + 4f * sin((x + phase) * (2f * PI.toFloat()) / 120f)) }
        }
    }
    // Flat-top hexagons. Center-to-center spacing = circumradius·√3.
    WallPattern.Hex -> Path().apply {
        val r = 16f
        // hh is half the hexagon's height, about 13.86 for r 16. The second centre at (24, hh) is
        // 1.5·r across, which gives √(24² + hh²) = 16·√3.
        val hh = r * sqrt(3f) / 2f
        for ((cx, cy) in listOf(0f to 0f, 24f to hh)) {
            moveTo(cx + r, cy)
            lineTo(cx + r / 2, cy + hh); lineTo(cx - r / 2, cy + hh)
            lineTo(cx - r, cy)
            lineTo(cx - r / 2, cy - hh); lineTo(cx + r / 2, cy - hh)
            close()
        }
    }
    // A single diamond with a dot at the tile corner.
    WallPattern.Diamonds -> Path().apply {
        moveTo(14f, 1.5f); lineTo(26.5f, 14f); lineTo(14f, 26.5f)
        lineTo(1.5f, 14f); close()
        addOval(Rect(Offset(0f, 0f), 1.2f))
    }
    WallPattern.Icons -> marketIconsTile()
    // One zigzag line.
    WallPattern.Chevron -> Path().apply {
        moveTo(-12f, 6f); lineTo(0f, 16f); lineTo(12f, 6f); lineTo(24f, 16f)
        lineTo(36f, 6f); lineTo(48f, 16f); lineTo(60f, 6f)
    }
}

/**
 * A theme's full-screen backdrop: a diagonal gradient between the look's first and fourth
 * colours, two soft radial blooms from its second and third colours, and the look's pattern
 * (if any) repeated across the whole canvas as a tile tinted with the look's ink.
 *
 * With fewer than four colours only the first colour is painted flat under the pattern.
 *
 * The tile comes from [WallTiles] at the screen density multiplied by [density] and is drawn
 * with a repeating [ImageShader].
 */
@Composable
fun WallpaperCanvas(look: WallLook, modifier: Modifier = Modifier, density: Float = 1f) {
    Box(modifier.clipToBounds().drawWithCache {
        val c = look.colors
        // The gradient and blooms need at least four colours.
        val blooms = c.size >= 4
        val base = if (blooms) Brush.linearGradient(listOf(c[0], c[3]), Offset.Zero, Offset(size.width, size.height)) else null
        // The bloom radius is 60% of the larger side, so it tracks the longer screen edge.
        val topRightBloom = if (blooms) Brush.radialGradient(listOf(c[1].copy(alpha = 0.7f), Color.Transparent), Offset(size.width * 0.85f, size.height * 0.12f), size.maxDimension * 0.6f) else null
        val bottomLeftBloom = if (blooms) Brush.radialGradient(listOf(c[2].copy(alpha = 0.7f), Color.Transparent), Offset(size.width * 0.15f, size.height * 0.85f), size.maxDimension * 0.6f) else null
        // This throws on an empty colour list even when the gradient path is taken, so a look
        // needs at least one colour.
        val firstColor = c.first()

        val pattern = look.pattern
        // The tile is rendered at screen density times the caller's factor, so a 2.75 screen with
        // density 1 asks for a 2.75 scale.
        val tileBitmap = pattern?.let { WallTiles.tile(it, this.density * density) }
        val shader = tileBitmap?.let { ImageShader(it, TileMode.Repeated, TileMode.Repeated) }
        val stampBrush = shader?.let { ShaderBrush(it) }

        val tint = ColorFilter.tint(look.ink)
        // Doodle tiles are shifted up by 15% of the tile bitmap's height; the rect is moved
        // back down by the same amount so it still covers the whole canvas.
        val shiftPx = if (pattern == WallPattern.Doodles && tileBitmap != null)
            -(tileBitmap.height * 0.15f).roundToInt().toFloat() else 0f
        onDrawBehind {
            if (base != null) drawRect(base) else drawRect(firstColor)
            if (topRightBloom != null) drawRect(topRightBloom)
            if (bottomLeftBloom != null) drawRect(bottomLeftBloom)
            if (stampBrush != null) {
                // The translate also moves the shader's origin, which shifts the tile upward,
                // while the rect offset of -shiftPx keeps it over the canvas. Restoring in finally
                // means the later draws on this canvas are not left shifted if drawRect throws.
                drawContext.transform.translate(top = shiftPx)
                try {
                    drawRect(brush = stampBrush, topLeft = Offset(0f, -shiftPx), size = size, colorFilter = tint)
                } finally {
                    drawContext.transform.translate(top = -shiftPx)
                }
            }
        }
    })
}
