/*
 * Draws the font-weight section of the font settings page for the currently chosen font option.
 * The caller supplies the option, the saved weight step, a Context for writing preferences and an
 * accent colour, and the class keeps no state of its own. A font flagged singleWeight gets only an
 * explanatory note. Any other font gets a slider between light and heavy sample letters, plus a
 * row showing the current weight and, when the weight is off zero, a reset button. Every change
 * goes straight to V6Prefs, so the new step only shows once the caller passes it back in.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

internal class FontPageGroupContent(
    private val cur: AppFonts.Option,
    private val step: Int,
    private val ctx: Context,
    private val accent: Color,
) {
    /** Font weight group: a note for single-weight fonts, otherwise the weight slider and the current weight. */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 12.dp),
        ) {
            // Single-weight fonts skip the slider entirely, because the note tells the user their
            // weight cannot change.
            if (cur.singleWeight) {
                val noWeight =
                    tr(
                        "«${cur.fa}» فقط یک وزن دارد و ضخامتش عوض نمی\u200cشود." +
                            " برای تنظیم ضخامت، قلم دیگری انتخاب کنید.",
                        "${cur.en} has a single weight, so its weight can't change." +
                            " Pick another font to adjust the weight.",
                    )
                T(
                    noWeight,
                    style = tg(14.5f, color = TgC.text2, lineHeight = 21f),
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            } else {
                // Light «الف», weight slider, bold «الف».
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The end letters use family(-2) and family(2), the same bounds as the slider,
                    // so each side previews the weight at that end.
                    T(
                        tr("الف", "A"),
                        style = TextStyle(TgC.text2, 20.sp, FontWeight.Normal, fontFamily = cur.family(-2)),
                    )
                    // The slider reports a float, and Math.round snaps it to the nearest whole
                    // step before saving, so 1.4 is stored as 1 and 1.5 as 2.
                    TgStepSlider(
                        step.toFloat(),
                        -2f,
                        2f,
                        4,
                        { V6Prefs.setFontWeight(ctx, Math.round(it)) },
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                    )
                    T(
                        tr("الف", "A"),
                        style = TextStyle(TgC.text2, 20.sp, FontWeight.Black, fontFamily = cur.family(2)),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(
                        tr("ضخامت فعلی", "Current weight"),
                        style = tg(14f, color = TgC.text2),
                        modifier = Modifier.weight(1f),
                    )
                    // The Default button appears only when the step is non-zero and writes 0 back,
                    // so it is hidden exactly when pressing it would change nothing.
                    if (step != 0) {
                        PillButton(
                            tr("پیش\u200cفرض", "Default"),
                            onClick = { V6Prefs.setFontWeight(ctx, 0) },
                        )
                        HSpace(10.dp)
                    }
                    T(weightLabel(step), style = tg(15f, FontWeight.Bold, color = accent))
                }
            }
        }
    }
}
