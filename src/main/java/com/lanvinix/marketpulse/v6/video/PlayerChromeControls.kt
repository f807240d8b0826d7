/*
 * Lays out one row as an extension composable on AnimatedVisibilityScope, so it can only be
 * invoked inside an animated-visibility block. Every label and click handler comes from the
 * ChromeModel given at construction, and the class holds no state of its own. The full flag
 * chooses between a roomier layout with title text and a compact one with tighter padding and a
 * spacer.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** Top control row of the player chrome: minimize, title and channel (full only), speed chip and menu. */
class PlayerChromeControls(
    private val full: Boolean,
    private val inset: Float,
    private val model: ChromeModel,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
            // In full mode the side padding is inset minus 8dp, floored at 2dp: inset 24 gives
            // 16dp, and inset 6 gives 2dp. Compact mode uses a fixed 2dp.
            Row(
                Modifier.fillMaxWidth()
                    .padding(
                        start = (if (full) (inset - 8f).dp.coerceAtLeast(2.dp) else 2.dp),
                        top = (if (full) 10 else 2).dp,
                        end = (if (full) (inset - 8f).dp.coerceAtLeast(2.dp) else 2.dp),
                    ),
                Arrangement.Start, Alignment.Top,
            ) {
                // The minimize button is 32dp in full mode and 30dp in compact mode, and its label
                // is passed through tr with Persian and English text.
                BareButton(TgIcons.keyboardArrowDown,
                    (if (full) 32 else 30).dp,
                    tr("کوچک کردن", "Minimize"), model.onMinimize)
                // Full mode shows the title and channel; otherwise a spacer pushes the rest to the end.
                if (full) Column(
                    Modifier.weight(1f).padding(start = 4.dp, top = 6.dp, end = 8.dp),
                    Arrangement.Top, Alignment.Start) {
                    // TextAlign.Left is absolute rather than Start, so the title stays
                    // left-aligned even in a right-to-left layout.
                    T(model.title,
                        tg(17f, FontWeight.Medium, Color.White, 24f).copy(textAlign = TextAlign.Left),
                        Modifier.fillMaxWidth(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // An empty or whitespace-only channel skips the second line, leaving only the
                    // title in the column.
                    if (model.channel.isNotBlank())
                        T(model.channel,
                            tg(13f, color = White70, lineHeight = 18f).copy(textAlign = TextAlign.Left),
                            Modifier.fillMaxWidth(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else Spacer(Modifier.weight(1f))
                // Speed chip, centred in a 48dp-high box, only when a speed label is present.
                model.speedLabel?.let { lab ->
                    Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                        // A null speedLabel drops the chip and its box entirely.
                        SpeedChip(lab, model.onSpeed)
                    }
                }
                // The menu button is 26dp, smaller than the minimize button, and is left out when
                // hasMenu is false.
                if (model.hasMenu) BareButton(TgIcons.moreVert,
                    26.dp, tr("گزینه\u200cهای بیشتر", "More options"), model.onMenu)
            }
    }
}
