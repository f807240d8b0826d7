/*
 * Shared Compose building blocks for the app's screens: rounded surfaces, selectable chips and
 * segment buttons, labels, a progress bar, an animated switch, a pulsing dot, striped chart
 * placeholders and label/value tiles. Colors come from Pal, and text is drawn through T with vz or
 * mono styles. Interactive pieces route clicks through tap, which adds click handling without a
 * ripple. ValueTile keeps a remembered scale that its own text-layout callback lowers until the
 * value fits on one line.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.mono
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.latinDigits

// ───────────── small helpers ─────────────

@Composable
fun Modifier.tap(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )

/**
 * A null onClick is wrapped in a non-null lambda, so a plain tap does nothing while a long press
 * still fires onLongClick; like tap, it remembers its interaction source and shows no ripple.
 */
@Composable
fun Modifier.tapOrHold(onLongClick: () -> Unit, onClick: (() -> Unit)? = null): Modifier =
    this.combinedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onLongClick = onLongClick,
        onClick = { onClick?.invoke() },
    )

/**
 * Clip comes before background so the fill follows the rounded corners, and the border reuses the
 * same shape; padding is applied last so it insets only the content, not the fill or border.
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    color: Color = Pal.card,
    borderColor: Color = Pal.border,
    radius: Dp = 20.dp,
    pad: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(radius))
            .background(color)
            .border(1.dp, borderColor, RoundedCornerShape(radius))
            .padding(pad),
        content = content,
    )
}

/**
 * Same modifier chain as Card with a different default fill and a smaller default radius and
 * padding; the default border is transparent, so it only shows when a caller passes a color.
 */
@Composable
fun InnerBox(
    modifier: Modifier = Modifier,
    color: Color = Pal.inner,
    borderColor: Color = Color.Transparent,
    radius: Dp = 16.dp,
    pad: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(radius))
            .background(color)
            .border(1.dp, borderColor, RoundedCornerShape(radius))
            .padding(pad),
        content = content,
    )
}

/** Bottom-sheet drag handle. */
@Composable
fun SheetGrip(modifier: Modifier = Modifier) {
    // A 38 by 4 dp bar; the 99 dp radius is far above half the height, so both ends come out fully
    // rounded.
    Box(
        modifier
            .width(38.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(Pal.grip),
    )
}

/**
 * The selected flag picks the fill, text and border colors together from Pal; tap sits after clip
 * and border, so the padded area is clickable too.
 */
@Composable
fun FilterChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    val bg = if (selected) Pal.chipFlatOnBg else Pal.chipOffBg
    val fg = if (selected) Pal.text else Pal.chipOffFg
    val bord = if (selected) Pal.borderChipOn else Pal.borderInput
    Box(
        Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(bg)
            .border(1.dp, bord, RoundedCornerShape(99.dp))
            .tap(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
    ) {
        T(label, vz(12.0, FontWeight.SemiBold, color = fg))
    }
}

/**
 * Uses the same selected/unselected color mapping as FilterChip; heightIn keeps at least 44 dp of
 * height for short labels, and the caller's modifier is applied first so width or weight set
 * outside still holds.
 */
@Composable
fun SegmentButton(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val bg = if (selected) Pal.chipFlatOnBg else Pal.chipOffBg
    val fg = if (selected) Pal.text else Pal.chipOffFg
    val bord = if (selected) Pal.borderChipOn else Pal.borderInput
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .border(1.dp, bord, RoundedCornerShape(10.dp))
            .tap(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(label, vz(11.5, FontWeight.SemiBold, color = fg))
    }
}

/**
 * A label with no click handling; size is a point size passed straight to vz along with weight and
 * color.
 */
@Composable
fun Pill(
    text: String,
    color: Color = Pal.pillFg,
    bg: Color = Pal.pill,
    weight: FontWeight = FontWeight.SemiBold,
    size: Double = 10.5,
    radius: Dp = 8.dp,
    hPad: Dp = 8.dp,
    vPad: Dp = 4.dp,
) {
    Box(
        Modifier.clip(RoundedCornerShape(radius)).background(bg).padding(horizontal = hPad, vertical = vPad),
    ) {
        T(text, vz(size, weight, color = color))
    }
}

/** Pulsing live dot. */
@Composable
fun PulseDot(dotSize: Dp = 6.dp, color: Color = Pal.green, animate: Boolean = true) {
    // When animate is false, rememberInfinitePulse is never called; otherwise its first value
    // scales the halo size and its second sets the halo alpha, and the halo is drawn before the
    // solid dot so the dot stays on top.
    Box(Modifier.size(dotSize), contentAlignment = Alignment.Center) {
        if (animate) {
            val pulse by rememberInfinitePulse()
            Box(
                Modifier.size(dotSize * pulse.first).clip(CircleShape).background(color.copy(alpha = pulse.second)),
            )
        }
        Box(Modifier.size(dotSize).clip(CircleShape).background(color))
    }
}

@Composable
fun Avatar(
    initials: String,
    modifier: Modifier = Modifier,
    size: Dp = 38.dp,
    bg: Color = Pal.avatar,
    fg: Color = Pal.avatarFg,
    radius: Dp = 12.dp,
    fontSize: Double = 12.0,
    weight: FontWeight = FontWeight.Bold,
) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(radius)).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        T(initials, vz(fontSize, weight, color = fg))
    }
}

/** Thin progress bar with track + accent fill. */
@Composable
fun ProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 6.dp,
    track: Color = Pal.track,
    color: Color = Pal.green,
    gradientTo: Color? = null,
) {
    // The fill width is progress clamped to 0..1, so 1.3 fills the whole track and -0.2 fills
    // nothing; fillMaxWidth(fraction) fixes the width first, and fillMaxSize then only supplies
    // the full height.
    Box(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(99.dp))
            .background(track),
    ) {
        // Without gradientTo, a two-stop gradient of one color yields a solid fill, so the same
        // background(brush) call serves both cases.
        val brush = if (gradientTo != null) {
            Brush.horizontalGradient(listOf(color, gradientTo))
        } else {
            Brush.horizontalGradient(listOf(color, color))
        }
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .fillMaxSize()
                .clip(RoundedCornerShape(99.dp))
                .background(brush),
        )
    }
}

/** Animated on/off toggle. */
@Composable
fun ToggleSwitch(on: Boolean, onToggle: () -> Unit) {
    // The track is 46 dp wide with 3 dp padding per side, leaving 40 dp inside; a 21 dp knob
    // therefore moves at most 19 dp to sit flush right, and that start padding is animated along
    // with the track color.
    val trackBg by animateColorAsState(if (on) Pal.green else Pal.borderInput, label = "switch-bg")
    val knobX by animateDpAsState(if (on) 19.dp else 0.dp, label = "switch-knob")
    Box(
        Modifier
            .width(46.dp)
            .height(27.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(trackBg)
            .tap(onClick = onToggle)
            .padding(3.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier.padding(start = knobX).size(21.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/** Diagonal-striped "chart goes here" block. */
fun Modifier.hatched(band: Dp = 9.dp): Modifier = this.drawBehind {
    // Draws a base fill and then 45-degree lines, each running from (x, 0) to (x + height,
    // height); x starts at minus the height so the first line's lower end reaches the left edge.
    // The step is twice the stroke width: with a 9 dp band at density 2 that is 18 px strokes
    // every 36 px. drawBehind keeps the stripes under any content.
    drawRect(Pal.placeholderA)
    val stripe = band.toPx()
    val gap = stripe * 2
    var x = -size.height
    while (x < size.width + size.height) {
        drawLine(
            color = Pal.placeholderB,
            start = Offset(x, 0f),
            end = Offset(x + size.height, size.height),
            strokeWidth = stripe,
        )
        x += gap
    }
}

@Composable
fun ChartPlaceholder(
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    height: Dp = 170.dp,
    radius: Dp = 14.dp,
    band: Dp = 9.dp,
    titleSize: Double = 10.5,
    onClick: (() -> Unit)? = null,
) {
    // Clipping before hatched keeps the stripes inside the rounded shape, and the border is drawn
    // on top of them.
    val base = modifier
        .fillMaxWidth()
        .height(height)
        .clip(RoundedCornerShape(radius))
        .hatched(band)
        .border(1.dp, Pal.borderSoft, RoundedCornerShape(radius))
    // tap is added only when a handler is given, so a placeholder without onClick gets no click
    // handling.
    val m = if (onClick != null) base.tap(onClick = onClick) else base
    Column(
        m,
        verticalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(title, mono(titleSize))
        if (subtitle != null) {
            T(subtitle, vz(11.0, color = Pal.muted3), Modifier, 1)
        }
    }
}

/** Card header row (title + optional trailing action). */
@Composable
fun CardHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    // The title takes weight 1, so the trailing content keeps its natural width at the end of the
    // row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(title, vz(13.5, FontWeight.Bold), Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** Centered label/value tile; the value auto-shrinks to stay on one line. */
@Composable
fun ValueTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = Pal.text,
    size: Double = 13.0,
    hPad: Dp = 6.dp,
    radius: Shape = RoundedCornerShape(10.dp),
) {
    // The label is a single line that ellipsizes, while the value below shrinks instead.
    Column(
        modifier.clip(radius).background(Pal.tile).padding(horizontal = hPad, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(label, vz(9.5, color = Pal.muted2), Modifier, 1, TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        // Shrink the value so it stays on one line (down to ~55%) instead of clipping or ellipsizing.
        val scale = remember(value, size) { mutableFloatStateOf(1f) }
        Text(
            latinDigits(value),
            softWrap = false,
            maxLines = 1,
            onTextLayout = { result ->
                if (result.didOverflowWidth && scale.floatValue > 0.55f) {
                    // Each overflowing layout cuts the scale by 10%, and the state change triggers
                    // a new layout with the smaller style. The check runs before each cut, so the
                    // steps go 1, 0.9, 0.81, 0.729, 0.656, 0.590, 0.531, and the scale stops there
                    // after at most six cuts. The scale is keyed on value and size, so a new value
                    // starts again at full size; it never grows back for the same value.
                    scale.floatValue = scale.floatValue * 0.9f
                }
            },
            style = vz(size * scale.floatValue, FontWeight.Bold, color = valueColor)
                .copy(textAlign = TextAlign.Center),
        )
    }
}
