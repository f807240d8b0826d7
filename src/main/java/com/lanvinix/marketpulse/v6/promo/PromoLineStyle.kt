/*
 * Maps each chart line kind to a colour, a stroke width and a dash pattern, and builds the Compose
 * Stroke used to draw that line. stroke converts the width and dash segments from dp to pixels
 * through the given DrawScope's density, so the same kind yields different pixel sizes on
 * different screens. Colours read Pal.isLight at call time.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal

/** Visual encoding of the four chart lines (colour + width + dash + cap). */
object PromoLineStyle {
    fun color(kind: PromoLineKind): Color = when (kind) {
        // Each kind has one colour for the light palette and one for the dark.
        PromoLineKind.Index -> if (Pal.isLight) Color(0xFF3D4248) else Color(0xFFC3CCD5)
        PromoLineKind.Dollar -> if (Pal.isLight) Color(0xFF2A78D6) else Color(0xFF3987E5)
        PromoLineKind.Gold -> if (Pal.isLight) Color(0xFFEDA100) else Color(0xFFC98500)
        PromoLineKind.Fixed -> if (Pal.isLight) Color(0xFFE87BA4) else Color(0xFFD55181)
    }

    fun widthDp(kind: PromoLineKind): Float = if (kind == PromoLineKind.Fixed) 2.4f else 1.8f

    /** Dash on/off segments (dp). */
    private fun dashDp(kind: PromoLineKind): FloatArray = when (kind) {
        PromoLineKind.Index -> floatArrayOf(8f, 4f)
        PromoLineKind.Dollar -> floatArrayOf(3f, 3f)
        PromoLineKind.Gold -> floatArrayOf(9f, 3f, 2f, 3f)
        // A 0.1 dp dash with the round cap that stroke gives Fixed draws as a dot about the 2.4 dp
        // line width across, then a 4.6 dp gap.
        PromoLineKind.Fixed -> floatArrayOf(0.1f, 4.6f)
    }

    /**
     * Example: Dollar's 3/3 dp dash at density 2 becomes 6/6 px, drawn 1.8 dp (3.6 px) wide with
     * butt caps.
     */
    fun stroke(scope: DrawScope, kind: PromoLineKind): Stroke = Stroke(
        width = scope.run { widthDp(kind).dp.toPx() },
        cap = if (kind == PromoLineKind.Fixed) StrokeCap.Round else StrokeCap.Butt,
        join = StrokeJoin.Round,
        pathEffect = PathEffect.dashPathEffect(FloatArray(dashDp(kind).size) { scope.run { dashDp(kind)[it].dp.toPx() } }),
    )
}
