/*
 * Draws the in-place editor for one story text overlay: a text field sized from the frame width,
 * optionally on a rounded pill, with scale and wrap sliders below. The caller owns the text,
 * colour, scale and wrap states. Slider changes recompose this box, which updates its width cap
 * and its graphics-layer scale.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tr

// ── editor ────────────────────────────────────────────────────────────────────

@Composable
internal fun BoxWithConstraintsScope.TextEditorBoxContent(
    frameW: Float,
    shown: StoryOverlay,
    wrapState: MutableState<Float>,
    scaleState: MutableFloatState,
    focus: FocusRequester,
    valueState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
) {
    val density = LocalDensity.current
    // A positive frameW is used as is; otherwise the width falls back to the constraint width
    // minus 16dp, in pixels.
    val widthPx = if (frameW > 0f) frameW else with(density) { maxWidth.toPx() - 16.dp.toPx() }
    // Sizing unit of 7% of the width: at 1000px it is 70px, giving a 26.6px corner radius and
    // 29.4px by 11.2px padding.
    val fontScalePx = widthPx * 0.07f
    // Only the first value returned by pillColors is used; when it is null, no clip or background
    // is applied.
    val (pillHex) = pillColors(shown)
    val wrapFraction = wrapState.value ?: 0.86f
    // The text box is capped at this share of the frame, for example 0.86 × 1000px = 860px.
    val renderedTextWidthPx = wrapFraction * widthPx
    // Keeps wrap × scale at or below 0.94 so the scaled box stays inside the frame. With wrap 0.86
    // the cap is about 1.09; with wrap 0.5 it is 1.7.
    val appliedScale = min(scaleState.value, min(1.7f, 0.94f / wrapFraction))
    val contentModifier = Modifier
        .graphicsLayer {
            // The graphics layer scales only what is drawn, so layout size and the width cap stay
            // unscaled.
            scaleX = appliedScale
            scaleY = appliedScale
        }
        .widthIn(max = with(density) { (renderedTextWidthPx).toDp() })
        .then(
            if (pillHex != null)
                Modifier
                    .clip(RoundedCornerShape(with(density) { (fontScalePx * 0.38f).toDp() }))
                    .background(pillHex)
            else Modifier
        )
        .padding(
            horizontal = with(density) { (fontScalePx * 0.42f).toDp() },
            vertical = with(density) { (fontScalePx * 0.16f).toDp() },
        )

    // swallow stray taps so they can't reach a parent gesture handler
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = contentModifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
        ) { },
    ) {
        // This is the same width-based style used for the overlay, so the editor matches what is
        // shown.
        val style = overlayTextStyle(shown, widthPx)
        BasicTextField(
            value = valueState.value,
            onValueChange = { if (it.text.length <= 400) valueState.value = it },
            textStyle = style,
            cursorBrush = SolidColor(parseHexColor(colorState.value)),
            visualTransformation = LatinDigitsInput,
            modifier = Modifier.focusRequester(focus),
        )
        // While the text is empty, placeholder text is drawn in the same style at half alpha, so
        // it lines up with the cursor.
        if (valueState.value.text.isEmpty())
            T(tr("بنویسید…", "Type…"), style.copy(color = style.color.copy(alpha = 0.5f)))
    }

    // the scale and wrap controls are laid out left-to-right
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The sliders write straight into the shared scale and wrap states that drive the box
        // above.
        TextEditorSlider(scale = scaleState, wrap = wrapState)
    }
}
