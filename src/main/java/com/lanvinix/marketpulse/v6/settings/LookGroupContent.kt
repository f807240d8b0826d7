/*
 * Renders the text-size settings group as two rows: a slider flanked by fixed-size markers, then a
 * label, an optional reset pill and the current value. Every change goes straight to
 * V6Prefs.setTextScale with the given context; the displayed value is always the constructor's
 * scale, never read back from preferences.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * Here scale is the current text multiplier feeding both the slider and the readout, and accent
 * colours only the readout.
 */
internal class LookGroupContent(
    private val scale: Float,
    private val ctx: Context,
    private val accent: Color,
) {
    /** Text size group: a stepped slider scaling text 0.85×–1.30× between two size markers,
     *  the current percentage and a reset pill. */
    @Composable operator fun invoke(groupScope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(16.dp, 6.dp, 16.dp, 12.dp)) {
            // The size markers use a fixed style so they don't grow with the text scale.
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(tr("الف", "A"), fixedStyle(14f, TgC.text2))
                // Each slider move is saved at once, so the bounds passed here cap the stored
                // scale from this control.
                TgStepSlider(scale, 0.85f, 1.30f, steps = 9, onChange = { V6Prefs.setTextScale(ctx, it) },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                T(tr("الف", "A"), fixedStyle(22f, TgC.text2))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(tr("اندازه فعلی", "Current size"), tg(14f, color = TgC.text2), Modifier.weight(1f))
                // The pill only appears when scale is not close to 1, so it hides at the default.
                if (!near(scale, 1f)) {
                    // Resets to exactly 1f; the spacer sits inside the branch so the gap before
                    // the readout appears only with the pill.
                    PillButton(tr("پیش‌فرض", "Default"), onClick = { V6Prefs.setTextScale(ctx, 1f) }); HSpace(10.dp)
                }
                T(percentOf(scale), tg(15f, FontWeight.Bold, accent))
            }
        }
    }
}
