package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T

/**
 * قابِ فیلدِ متنیِ شیت‌ها: کادرِ گرد با حاشیه، و placeholder وقتی مقدار خالی است.
 */
class SheetInputContent(
    private val radius: Dp,
    private val border: Color,
    private val horizontal: Dp,
    private val vertical: Dp,
    private val minHeight: Dp,
    private val centerPlaceholder: Boolean,
    private val placeholder: String,
    private val value: String,
    private val textStyle: TextStyle,
) : @Composable (@Composable () -> Unit) -> Unit {

    @Composable
    override operator fun invoke(inner: @Composable () -> Unit) {
        // Order matters: clip comes before background so the fill follows the rounded corners, and
        // padding comes after border so content sits inside the border. The height is a minimum
        // and applies inside the padding: minHeight 48.dp with vertical 12.dp gives at least a
        // 72.dp card. At 0.dp or less, the height follows the content.
        val card = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(Pal.input)
            .border(1.dp, border, RoundedCornerShape(radius))
            .padding(horizontal = horizontal, vertical = vertical)
            .then(if (minHeight > 0.dp) Modifier.heightIn(min = minHeight) else Modifier)
        // This alignment applies to inner as well as the placeholder.
        val contentAlignment = if (centerPlaceholder) Alignment.Center else Alignment.TopStart

        Box(modifier = card, contentAlignment = contentAlignment) {
            // The placeholder is shown only while value is empty. inner() is drawn after it, so
            // the field stays on top.
            if (value.isEmpty()) {
                T(
                    placeholder,
                    textStyle.copy(color = Pal.muted3, fontWeight = FontWeight.Normal),
                    maxLines = 1,
                )
            }
            inner()
        }
    }
}
