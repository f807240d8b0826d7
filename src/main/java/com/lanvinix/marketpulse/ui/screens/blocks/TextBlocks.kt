/*
 * Renders each kind of popup block as a Compose view: headings, paragraphs, bullet lists,
 * dividers, spacers, and a fallback for unknown blocks. Each view is a stateless function of the
 * single block it is given, drawing with palette colors. Paragraphs get their color from
 * toneColor, while the other views use fixed colors.
 */
package com.lanvinix.marketpulse.ui.screens.blocks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.BlockTone
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/**
 * Maps every BlockTone case to a palette color, so the when needs no else branch; Warn borrows the
 * pill foreground color.
 */
internal fun toneColor(tone: BlockTone): Color = when (tone) {
    BlockTone.Muted -> Pal.muted2
    BlockTone.Success -> Pal.green
    BlockTone.Danger -> Pal.red
    BlockTone.Warn -> Pal.pillFg
    BlockTone.Normal -> Pal.body
}

@Composable
internal fun HeadingBlockView(b: PopupBlock.Heading) {
    // Only levels 1 and 3 get their own style; level 2 and any other number, such as 0 or 5, fall
    // through to the else style.
    val style = when (b.level) {
        1 -> vz(14.5, FontWeight.ExtraBold, 26.0)
        3 -> vz(12.0, FontWeight.Bold, 21.0)
        else -> vz(13.0, FontWeight.Bold, 23.0)
    }
    T(b.text, style)
}

@Composable
internal fun ParagraphBlockView(b: PopupBlock.Paragraph) {
    T(b.text, vz(12.0, lineHeight = 23.0, color = toneColor(b.tone)))
}

@Composable
internal fun UnknownBlockView(b: PopupBlock.Unknown) {
    // Unknown blocks show their alt text in the plain paragraph style, so an unrecognised block
    // still renders something readable.
    T(b.alt, vz(12.0, lineHeight = 23.0, color = Pal.body))
}

@Composable
internal fun BulletsBlockView(b: PopupBlock.Bullets) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        b.items.forEachIndexed { i, item ->
            if (i > 0) {
                Spacer(Modifier.height(7.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (b.ordered) {
                    // Numbering starts at i + 1, so the first item is marked 1, and the period is
                    // added after Fa.d.
                    val n = Fa.d(i + 1) + "."
                    T(
                        text = n,
                        style = vz(11.5, FontWeight.Bold, 23.0, Pal.muted),
                        maxLines = 1,
                    )
                } else {
                    // The 5dp dot is pushed down 8dp so it lines up beside the first line of text
                    // rather than the row's top edge.
                    Box(
                        Modifier
                            .padding(top = 8.dp)
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(Pal.muted),
                    )
                }
                T(
                    text = item,
                    style = vz(12.0, lineHeight = 23.0, color = Pal.body),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
internal fun DividerBlockView() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Pal.line),
    )
}

@Composable
internal fun SpacerBlockView(b: PopupBlock.Spacer) {
    // "sm" gives 4dp and "lg" gives 18dp; any other value, including "md" or an empty string,
    // gives 10dp.
    val h = when (b.size) {
        "sm" -> 4.dp
        "lg" -> 18.dp
        else -> 10.dp
    }
    Spacer(Modifier.height(h))
}
