package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** Quick style row: background-style cycle, alignment cycle, and the Done (finish) pill. */
@Composable
fun TextEditorRow(
    onDone: (StoryOverlay?) -> Unit,
    base: StoryOverlay?,
    bg: MutableState<String>,
    color: MutableState<String>,
    pill: MutableState<String>,
    value: MutableState<TextFieldValue>,
    align: MutableState<String>,
    font: MutableState<String>,
    scale: MutableFloatState,
    wrap: MutableState<Float>,
) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        // Lit whenever a background style other than "none" is set; cycleBg also receives color
        // and pill.
        RoundIcon(
            TgIcons.FormatColorFill, tr("پشت نوشته", "Text background"), on = bg.value != "none",
        ) { cycleBg(bg, color, pill) }
        Spacer(Modifier.size(8.dp))
        // Align follows the TEXT's own direction: Persian reads RTL so "start" sits on the
        // right; English reads LTR so "start" sits on the left. An empty draft defaults by
        // UI language.
        val rtlText = storyTextRtl(value.value.text) ?: (value.value.text.isBlank() && L.isFa)
        // The icon shows where the text actually lands: "start" is right for RTL text and left for
        // LTR, and any value other than start or end shows centre.
        val alignIcon = when (align.value) {
            "start" -> if (rtlText) StoryIcons.AlignRight else StoryIcons.AlignLeft
            "end" -> if (rtlText) StoryIcons.AlignLeft else StoryIcons.AlignRight
            else -> StoryIcons.AlignCenter
        }
        RoundIcon(alignIcon, tr("چینش", "Alignment")) {
            // Cycles center, start, end, then back to center, and any unrecognised value resets to
            // center.
            align.value = when (align.value) { "center" -> "start"; "start" -> "end"; else -> "center" }
        }
        // The weighted spacer pushes the Done pill to the far end of the row.
        Spacer(Modifier.weight(1f))
        // Done
        T(
            tr("انجام شد", "Done"),
            tg(15.5f, FontWeight.Bold, Color.White),
            Modifier.clip(RoundedCornerShape(20.dp)).background(accent)
                .clickable {
                    // Padding comes after clickable, so taps on the pill's padding also trigger
                    // finish.
                    finish(onDone, value, base, color, bg, pill, font, align, scale, wrap)
                }
                .padding(horizontal = 18.dp, vertical = 9.dp),
        )
    }
}
