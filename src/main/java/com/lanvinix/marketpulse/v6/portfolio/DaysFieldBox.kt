/*
 * Draws the frame around the days input: a rounded box in the input colour, with a red border when
 * invalid and a faded accent otherwise. A hint shows while the text is empty, and the caller's
 * field is drawn as content over it.
 */
package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tr

/** Decoration of the days field: a bordered box with a placeholder while the field is empty. */
@Composable
private fun DaysFieldBox(
    invalid: Boolean,
    accent: Color,
    value: TextFieldValue,
    style: TextStyle,
    content: @Composable () -> Unit
) {
    // propagateMinConstraints passes the box's minimum size to the hint and content, so the field
    // fills the inner width instead of shrinking to its text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TgC.input)
            .border(1.dp, if (invalid) Pal.red else accent.copy(0.55f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = true
    ) {
        // Only an empty string counts, so a field holding just spaces hides the hint.
        if (value.text.isEmpty()) {
            T(
                tr("مثلا 20", "e.g. 20"),
                style = style.copy(color = TgC.text3, fontWeight = FontWeight.Normal),
                maxLines = 1
            )
        }
        // Drawn after the hint so the field sits on top of it.
        content()
    }
}
