package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Default look of [LoyaltyBadgeIcon]. */
val LOYALTY_BADGE_STYLE = LoyaltyBadgeStyle.Gem

val SPARKS = listOf(
    Spark(0.60f, -0.62f, 0.17f, 0.00f),
    Spark(-0.68f, 0.50f, 0.10f, 0.35f),
    Spark(-0.74f, -0.38f, 0.07f, 0.62f),
    Spark(0.72f, 0.40f, 0.08f, 0.80f),
)
val GlowGold = Color(
        0xFFFFD54F
)
private val GemCrownL = Color(
        0xFFFFE68E
)
private val GemTableTop = Color(
        0xFFFFF7CF
)
private val GemTableBottom = Color(
        0xFFFFD65A
)
private val GemCrownR = Color(
        0xFFF6BF3E
)
private val GemPavL = Color(
        0xFFF2AF27
)
private val GemPavM = Color(
        0xFFE09514
)
private val GemPavR = Color(
        0xFFBF7808
)
private val FacetLine = Color(
        0x99FFF4CF)
private val Jewel = Color(
        0xFFFFF2B8
)
private val Band = Color(
        0xFFD08A0E
)
private val StarShadow = Color(
        0x598A5300
)
private val StarFill = Color(
        0xFFFFFDF4
)

/** A four-point sparkle: tips at [radius] from [c], pinched to 0.26 of it between them. */
fun DrawScope.sparkle(
    c: Offset,
    radius: Float,
    rim: Color,
    alpha: Float
) {
    // Waist points sit at 0.26 of the radius on both axes; with radius 10 they fall at (±2.6,
    // ±2.6) from the center, between the four tips.
    val inner = radius * 0.26f
    val p = Path().apply {
        moveTo(c.x, c.y - radius)
        lineTo(c.x + inner, c.y - inner)
        lineTo(c.x + radius, c.y)
        lineTo(c.x + inner, c.y + inner)
        lineTo(c.x, c.y + radius)
        lineTo(c.x - inner, c.y + inner)
        lineTo(c.x - radius, c.y)
        lineTo(c.x - inner, c.y - inner)
        close()
    }
    // The fill comes first so the rim stroke, 0.12 of the radius wide, lands on top of it.
    drawPath(p, Color.White, alpha)
    drawPath(p, rim, alpha, style = Stroke(radius * 0.12f, join = StrokeJoin.Round))
}

/**
 * The loyalty badge mark in the given [style], drawn on a 24-unit grid centered in a
 * square of [iconSize].
 */
@Composable
fun LoyaltyBadgeIcon(
    iconSize: Dp,
    modifier: Modifier = Modifier,
    style: LoyaltyBadgeStyle = LOYALTY_BADGE_STYLE,
) {
    // Theme-aware rim: a darker bronze in light mode, a brighter gold in dark mode;
    // re-read whenever the card color (and so the theme) changes.
    val edgePair = TgC.card
    // Pal.isLight is re-read only when TgC.card changes; any other change to it keeps the earlier
    // rim until that value changes.
    val isLight = remember(edgePair) { Pal.isLight }
    val rim = if (isLight) Color(0xFFA2650A) else Color(0xFFB8790F)
    Canvas(modifier.size(iconSize)) {
        // The 24-unit grid uses the shorter side; a 48×36 canvas gives u = 1.5, a 36-wide grid, dx
        // = 6 and dy = 0.
        val u = size.minDimension / 24f // one grid unit, aspect preserved
        val dx = (size.width - 24f * u) / 2f
        val dy = (size.height - 24f * u) / 2f
        translate(left = dx, top = dy) {
            when (style) {
                LoyaltyBadgeStyle.Gem -> gem(u, rim)
                LoyaltyBadgeStyle.Shield -> shield(u, rim)
                LoyaltyBadgeStyle.Crown -> crown(u, rim)
            }
        }
    }
}

/** The emblem's metal: a diagonal gold gradient across the 24-unit box. */
private fun metal(u: Float): Brush = Brush.linearGradient(
    0f to Color(0xFFFFE78F),
    0.55f to Color(0xFFF5B42A),
    1f to Color(0xFFD0870B),
    start = Offset(3.6f * u, 0f),
    end = Offset(20.4f * u, 24f * u),
)

/** A closed filled polygon from (x, y) grid units. */
fun poly(u: Float, vararg xy: Float): Path =
    Path().apply {
        // xy must hold at least one (x, y) pair and an even count; an empty list fails here and an
        // odd one fails at xy[i + 1].
        moveTo(xy[0] * u, xy[1] * u)
        var i = 2
        while (i < xy.size) {
            lineTo(xy[i] * u, xy[i + 1] * u); i += 2
        }
        close()
    }

/** The gem: a flat-shaded cut stone — crown, table and pavilion facets, translucent
 *  facet edges, one bright table glint and a [rim] outline. */
private fun DrawScope.gem(u: Float, rim: Color) {
    // facet planes, back to front
    drawPath(poly(u, 6.8f, 3.2f, 1.6f, 9f, 8.4f, 9f), GemCrownL)
    // The gradient runs exactly from the table's top edge (3.2) to the girdle (9), so each end
    // color lands on an edge.
    drawPath(
        poly(u, 6.8f, 3.2f, 17.2f, 3.2f, 15.6f, 9f, 8.4f, 9f), Brush.verticalGradient(
                listOf(GemTableTop, GemTableBottom),
                startY = 3.2f * u,
                endY = 9f * u
        )
    )
    drawPath(poly(u, 17.2f, 3.2f, 22.4f, 9f, 15.6f, 9f), GemCrownR)
    // All three pavilion facets meet at the apex (12, 22.2) and share the girdle at y = 9 with the
    // crown.
    drawPath(poly(u, 1.6f, 9f, 8.4f, 9f, 12f, 22.2f), GemPavL)
    drawPath(poly(u, 8.4f, 9f, 15.6f, 9f, 12f, 22.2f), GemPavM)
    drawPath(poly(u, 15.6f, 9f, 22.4f, 9f, 12f, 22.2f), GemPavR)
    // faceting edges, translucent, just under the crisp outline
    val faceW = u * 0.55f
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
        drawLine(
                FacetLine, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), faceW, StrokeCap.Round
        )
    // Edges are drawn after every facet so they cover the seams between adjacent fills.
    line(1.6f, 9f, 22.4f, 9f)
    line(8.4f, 9f, 6.8f, 3.2f)
    line(15.6f, 9f, 17.2f, 3.2f)
    line(8.4f, 9f, 12f, 22.2f)
    line(15.6f, 9f, 12f, 22.2f)
    // single bright table glint
    drawPath(poly(u, 9.2f, 4.4f, 11.6f, 4.4f, 10.9f, 7.8f, 8.6f, 7.8f), Color.White.copy(alpha = 0.55f))
    // one clean outline over the outer silhouette only — crown/pavilion lines
    // stay inside, so the facets do the shading, not stroked edges
    drawPath(
        poly(u, 6.8f, 3.2f, 17.2f, 3.2f, 22.4f, 9f, 12f, 22.2f, 1.6f, 9f), rim,
        style = Stroke(width = 1.15f * u, join = StrokeJoin.Round)
    )
}

/** A polished metal shield with an inset facet line and an embossed star. */
private fun DrawScope.shield(u: Float, rim: Color) {
    val path = Path().apply {
        moveTo(12f * u, 2.3f * u)
        cubicTo(14.6f * u, 3.6f * u, 17.4f * u, 4.3f * u, 20.2f * u, 4.5f * u)
        lineTo(20.2f * u, 11.2f * u)
        cubicTo(20.2f * u, 16.3f * u, 16.8f * u, 19.9f * u, 12f * u, 21.8f * u)
        cubicTo(7.2f * u, 19.9f * u, 3.8f * u, 16.3f * u, 3.8f * u, 11.2f * u)
        lineTo(3.8f * u, 4.5f * u)
        cubicTo(6.6f * u, 4.3f * u, 9.4f * u, 3.6f * u, 12f * u, 2.3f * u)
        close()
    }
    drawPath(path, metal(u))
    // faint facet line
    withTransform({
        // The pivot keeps the inset line centered; the top point (12, 2.3) moves to (12, 4.2). The
        // stroke is scaled too, so its 1-unit width draws 0.8 units wide.
        scale(0.80f, 0.80f, pivot = Offset(12f * u, 11.8f * u))
    }) {
        drawPath(path, FacetLine, style = Stroke(width = 1f * u))
    }
    // star emboss: a soft shadow offset below, then the light star on top
    val star = starPath(12f * u, 11.4f * u, 4.7f * u, 2.05f * u)
    // The shadow goes down before the star and is shifted 0.55 units, so only a sliver shows below
    // the fill.
    translate(top = 0.55f * u) {
        drawPath(star, StarShadow)
    }
    drawPath(star, StarFill)
    // The same-color stroke widens the star by 0.3 units per side and rounds its tips.
    drawPath(star, StarFill, style = Stroke(0.6f * u, join = StrokeJoin.Round))
    // crisp outline
    drawPath(
        path, rim, style = Stroke(width = 1.15f * u, join = StrokeJoin.Round)
    )
}

/** A three-point crown in polished metal, raised center, jeweled points. */
private fun DrawScope.crown(u: Float, rim: Color) {
    val path = poly(
            u, 4.3f, 17f, 3f, 7.8f, 8.4f, 11.7f, 12f, 4.9f, 15.6f, 11.7f, 21f, 7.8f, 19.7f, 17f
    )
    drawPath(path, metal(u))
    // The band and jewels are drawn after this outline and cover its base and tips.
    drawPath(
        path, rim, style = Stroke(width = 1.15f * u, join = StrokeJoin.Round)
    )
    // base band
    drawRoundRect(
        Band, Offset(4.1f * u, 17f * u), Size(15.8f * u, 3.1f * u), CornerRadius(1.1f * u)
    )
    drawRoundRect(
        rim, Offset(4.1f * u, 17f * u), Size(15.8f * u, 3.1f * u), CornerRadius(1.1f * u),
        style = Stroke(1.1f * u)
    )
    // jeweled points
    for ((cx, cy, r) in listOf(
        Triple(3f, 7.8f, 1.75f), Triple(12f, 4.6f, 1.85f), Triple(21f, 7.8f, 1.75f)
    )) {
        // Each jewel is centered on a crown tip; the center one sits at 4.6, just above the 4.9
        // tip.
        drawCircle(Jewel, r * u, Offset(cx * u, cy * u))
        drawCircle(rim, r * u, Offset(cx * u, cy * u), style = Stroke(0.9f * u))
    }
    // center diamond
    drawPath(
        poly(u, 12f, 17.2f, 13.3f, 18.55f, 12f, 19.9f, 10.7f, 18.55f), Jewel
    )
}

/** A five-point star (outer radius [outer], inner radius [inner] around [cx],[cy]). */
fun starPath(cx: Float, cy: Float, outer: Float, inner: Float): Path =
    Path().apply {
        // Ten vertices alternate outer and inner radius, 36° apart. Starting at −90° puts the
        // first point straight up at (cx, cy − outer), since y grows downward.
        for (i in 0 until 10) {
            val radius = if (i % 2 == 0) outer else inner
            val a = i * PI / 5.0 - PI / 2.0
            val x = (cos(a) * radius).toFloat() + cx
            val y = (radius * sin(a)).toFloat() + cy
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }
