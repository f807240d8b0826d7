/*
 * Shows one line of sample text in a font option's typeface at a weight step held in a shared
 * MutableIntState, so samples built on the same state object show the same weight.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.TgC

internal class FontPageSampleContent(
    private val option: AppFonts.Option,
    private val sampleStep: MutableIntState,
) {
    /** Sample text in this option's font at the current sample weight step. */
    @Composable
    fun RowScope.invoke() {
        // Reading intValue during composition subscribes this sample, so any write to sampleStep
        // redraws it in the new weight.
        val live = sampleStep.intValue
        T(
            "متن نمونه",
            style =
                TextStyle(
                    TgC.text,
                    22.sp,
                    FontWeight.Normal,
                    fontFamily = option.family(live),
                ),
            maxLines = 1,
        )
    }
}
