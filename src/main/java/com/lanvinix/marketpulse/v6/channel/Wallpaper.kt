/*
 * Paints the current wallpaper as a backdrop and keeps the status bar overlay in step with whether
 * that backdrop reaches the window top. Wallpaper and WallpaperStatusStrip each derive the same
 * look from Wallpapers.current and the inverse of Pal.isLight, then hand it to WallpaperCanvas.
 * The strip repaints only the top inset plus a short fade, masking its lower part to transparent.
 * doodleTile builds a scalable vector tile of market-themed glyphs, and datePillColor reads the
 * pill color from the same look.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.StatusBarOver
import com.lanvinix.marketpulse.v6.safeTopInset

/**
 * Screen backdrop: the current wallpaper painted under the app. While the backdrop
 * reaches the top of the window, the status bar is drawn over it.
 */
@Composable
fun Wallpaper(modifier: Modifier = Modifier) {
    val note = Wallpapers.current
    val dark = !Pal.isLight
    val look = note.look(dark)
    // Starts false, so the status bar overlay stays hidden until the first layout pass reports a
    // position.
    var inkAtTop by remember { mutableStateOf(false) }
    // Treat a near-zero top (less than 1px from the window's top) as "top".
    WallpaperCanvas(look, modifier.onGloballyPositioned {
        inkAtTop = it.positionInWindow().y < 1f
    })
    // Passes the look's own dark flag rather than the theme flag, so the bar's contrast follows
    // the wallpaper; visibility follows the last reported position.
    StatusBarOver(dark = look.dark, visible = inkAtTop)
}

/** Repaints the wallpaper behind the status bar, fading out just below the inset. */
@Composable
fun WallpaperStatusStrip() {
    val inset = safeTopInset()
    // With no top inset there is nothing behind the status bar to repaint, so nothing is composed.
    if (inset <= 0.dp) return
    val note = Wallpapers.current
    val dark = !Pal.isLight
    val look = note.look(dark)
    // The constraints give the canvas below the backdrop's full available height, not the short
    // strip height.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(inset + StatusStripFade)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // Inset as a fraction of the strip height, e.g. a 24dp inset plus the 14dp
                    // fade gives 24/38 ≈ 0.63; the coercion keeps the gradient stop valid.
                    val fadeTop = (inset.toPx() / size.height).coerceIn(0f, 1f)
                    // DstIn keeps the drawn wallpaper scaled by the gradient's alpha: fully opaque
                    // down to fadeTop, then fading to nothing at the strip's bottom edge.
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to Color.Black,
                            fadeTop to Color.Black,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                .clipToBounds(),
        ) {
            // Unbounded top-aligned wrapping lays the canvas out at the full max height, so its
            // top slice lines up with the full backdrop; clipToBounds then cuts away everything
            // below the strip.
            WallpaperCanvas(
                look = look,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(Alignment.Top, unbounded = true)
                    .height(this@BoxWithConstraints.maxHeight),
            )
        }
    }
}

/** Height of the fade below the status bar inset. */
private val StatusStripFade = 14.dp

/** Builds the doodle tile path, with every coordinate scaled by [u]. */
fun doodleTile(u: Float): Path {
    // Each helper multiplies every coordinate by u, so the whole tile scales uniformly from one
    // set of design units.
    fun Path.m(x: Float, y: Float) = moveTo(x * u, y * u)
    fun Path.l(x: Float, y: Float) = lineTo(x * u, y * u)
    fun Path.q(cx: Float, cy: Float, x: Float, y: Float) =
        quadraticTo(cx * u, cy * u, x * u, y * u)
    fun Path.circle(cx: Float, cy: Float, r: Float) =
        addOval(androidx.compose.ui.geometry.Rect(
            androidx.compose.ui.geometry.Offset((cx - r) * u, (cy - r) * u),
            androidx.compose.ui.geometry.Size(2 * r * u, 2 * r * u),
        ))
    fun Path.rrect(x: Float, y: Float, w: Float, h: Float, r: Float) =
        addRoundRect(androidx.compose.ui.geometry.RoundRect(
            left = x * u, top = y * u, right = (x + w) * u, bottom = (y + h) * u,
            cornerRadius = CornerRadius(r * u, r * u),
        ))
    // Each m starts a new contour, so separate glyphs never join; circles and rounded rectangles
    // are added as closed shapes of their own.
    return androidx.compose.ui.graphics.Path().apply {
        // candles: wicks, then bodies.
        m(30f, 20f); l(30f, 62f); m(48f, 28f); l(48f, 74f); m(66f, 14f); l(66f, 52f)
        rrect(24f, 30f, 12f, 22f, 3f); rrect(42f, 40f, 12f, 24f, 3f); rrect(60f, 20f, 12f, 18f, 3f)
        // trend line climbing.
        m(110f, 76f); l(130f, 55f); l(144f, 65f); l(166f, 38f); l(182f, 48f)
        // arrowhead.
        m(172f, 34f); l(184f, 38f); l(180f, 50f)
        // eye with iris and highlight.
        m(22f, 142f); q(60f, 106f, 102f, 138f); q(62f, 166f, 22f, 142f)
        circle(62f, 140f, 10f); circle(65f, 137f, 2.6f)
        // percent sign.
        circle(150f, 116f, 7f); circle(182f, 146f, 7f)
        m(186f, 110f); l(146f, 152f)
        // bell.
        m(206f, 202f)
        q(206f, 175f, 223f, 173f)
        q(240f, 175f, 240f, 202f)
        // The last line returns to the bell's starting point (206, 202), closing its rim.
        l(245f, 209f); l(201f, 209f); l(206f, 202f)
        // clapper.
        m(219f, 216f); q(223f, 222f, 227f, 216f)
        // plus in a circle.
        circle(42f, 214f, 17f)
        m(36f, 214f); l(48f, 214f); m(42f, 208f); l(42f, 220f)
        circle(122f, 200f, 13f); m(132f, 210f); l(144f, 222f)           // magnifier
        // three rising bars.
        m(220f, 92f); l(220f, 76f); m(232f, 92f); l(232f, 66f); m(244f, 92f); l(244f, 56f)
        // sparkles.
        circle(100f, 112f, 2f); circle(204f, 24f, 2f); circle(166f, 242f, 2f)
        circle(12f, 98f, 2f); circle(252f, 160f, 2f)
    }
}

/** The date chip fill: the current wallpaper's pill color. */
val datePillColor: Color
    get() = Wallpapers.current.look(!Pal.isLight).pill
