package com.lanvinix.marketpulse.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal

/**
 * The app's icon component. Renders a drawable resource tinted with [tint]; one [size] sets
 * both dimensions. Pass [contentDescription] when the icon carries meaning on its own
 * (null for purely decorative icons next to a label).
 */
@Composable
fun Icon(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = Pal.body,
    contentDescription: String? = null,
) {
    // ColorFilter.tint paints the whole drawable in one colour, so multicoloured vectors lose
    // their own colours.
    Image(
        painter = painterResource(resId),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
