package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.RichBlock
import com.lanvinix.marketpulse.util.RichColors
import com.lanvinix.marketpulse.util.RichMode
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits

/**
 * Renders a message with its text entities, blockquotes and tappable links. Falls back to a plain
 * text render when there's nothing to format or link.
 */
@Composable
fun RichText(
    rawText: String,
    entities: List<TextEntity>,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    /** Called when a tapped link could not be opened. */
    onLinkFallback: (() -> Unit)? = null,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    val base = L.content(style)
    val text = remember(rawText) { latinDigits(rawText) }
    // Entities and links are computed on the digit-converted text, and their offsets refer to it.
    val ents = remember(text, entities) { Rich.normalize(text, entities) }
    val links = remember(text) { Rich.detectLinks(text) }

    // Fast path: nothing to format or link — plain render.
    if (ents.isEmpty() && links.isEmpty()) {
        T(text, base, modifier, maxLines, overflow, onTextLayout)
        return
    }

    val context = LocalContext.current
    // rememberUpdatedState lets the click lambda below, which is remembered only on context,
    // always call the latest onLinkFallback without rebuilding it or the annotated text.
    val onFallback = rememberUpdatedState(onLinkFallback)
    val onUrlClick = remember(context) {
        { u: String ->
            // Unopenable link → fall back to the caller's tap behaviour.
            if (!Rich.openUrl(context, u)) onFallback.value?.invoke()
        }
    }
    // Which quotes are expanded. Shared by the compact and display paths.
    var expanded by remember(text, ents) { mutableStateOf(setOf<Int>()) }
    // Reads and writes the delegated state when called, so the remembered lambda never acts on a
    // stale set. The set is rebuilt empty when text or entities change, so old quote keys don't
    // carry over.
    val onToggleQuote = remember(text, ents) {
        { key: Int -> expanded = if (key in expanded) expanded - key else expanded + key }
    }
    val colors = richColors()
    // Any maxLines other than the default counts as compact, even a large one.
    val isCompact = maxLines != Int.MAX_VALUE

    // Blocks are only split out when not compact and the message holds a quote; otherwise the
    // whole message is rendered as a single annotated string.
    val blocks: List<RichBlock>? = remember(text, ents, isCompact) {
        // Null means one annotated string: always in compact mode, and in display mode when no
        // block is a quote.
        if (!isCompact) Rich.blocks(text, ents).takeIf { it.any { b -> b.quote } } else null
    }

    if (blocks == null) {
        val mode = if (isCompact) RichMode.Compact else RichMode.Display
        // expanded is a key, so toggling a quote builds a new annotated string.
        val annotated = remember(text, ents, links, colors, expanded, mode) {
            Rich.annotate(
                text = text, from = 0, to = text.length, entities = ents, autolinks = links,
                colors = colors, mode = mode, revealed = expanded,
                onSpoiler = onToggleQuote, onLink = onUrlClick,
            )
        }
        T(annotated, base, modifier, maxLines, overflow, onTextLayout)
        return
    }

    // Display + a blockquote in the message: render each block as its own column entry so a quote can
    // be an indented card.
    val blockGap = blockGap(base)
    Column(modifier = modifier) {
        blocks.forEachIndexed { i, block ->
            key(block.start, block.end, block.quote) {
                // Gaps go only between blocks, never before the first.
                if (i > 0) Spacer(Modifier.height(blockGap))
                val annotated = Rich.annotate(
                    text = text, from = block.start, to = block.end, entities = ents, autolinks = links,
                    colors = colors, mode = RichMode.Display, revealed = expanded,
                    onSpoiler = onToggleQuote, onLink = onUrlClick,
                )
                if (block.quote) {
                    // Quote: full-width row with a rounded left bar; only the text is inset past the bar.
                    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                        Box(
                            Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp))
                                .background(colors.quoteBar),
                        )
                        Spacer(Modifier.width(9.dp))
                        T(
                            annotated,
                            base.copy(color = colors.quoteText),
                            Modifier.weight(1f),
                        )
                    }
                } else {
                    T(annotated, base)
                }
            }
        }
    }
}

/** Vertical gap between a message's blocks: 0.55× of the style's extra line spacing, clamped to
 *  4–10 sp; 6 dp when line height or font size isn't in sp. */
@Composable
private fun blockGap(base: TextStyle): Dp {
    val lh = base.lineHeight
    val fs = base.fontSize
    // isSp is false for unspecified or em values, so the fixed 6 dp is used then.
    if (lh.isSp && fs.isSp) {
        // For example, 30 sp line height and 14 sp font give (30 − 14) × 0.55 = 8.8 sp. With 22 sp
        // and 16 sp the result is 3.3 sp, which is raised to 4 sp.
        val sp = ((lh.value - fs.value) * 0.55f).coerceIn(4f, 10f)
        with(LocalDensity.current) { return sp.sp.toDp() }
    }
    return 6.dp
}

// Link colours for light and dark themes.
private val LinkLight = Color(0xFF1976D2)
private val LinkDark = Color(0xFF64B5F6)

/**
 * Theme colours for rich-text styling, built from the palette tokens. [accent] is used for labels
 * and, faintly tinted, for the label wash.
 */
@Composable
fun richColors(accent: Color = LocalAccent.current): RichColors {
    // Picks the link colour and the code-background alpha for the current theme.
    val light = Pal.isLight
    return RichColors(
        link = if (light) LinkLight else LinkDark,
        code = Pal.text.copy(alpha = if (light) 0.07f else 0.10f),
        quoteText = Pal.muted.copy(alpha = 0.5f),
        quoteBar = Pal.muted.copy(alpha = 0.22f),
        text = Pal.soft,
        labelAccent = accent,
        labelWash = accent.copy(alpha = 0.10f),
    )
}
