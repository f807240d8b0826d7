/*
 * Draws the bundled logo drawable as a square image of the requested size, 36 dp by default,
 * scaled with Fit so it keeps its aspect ratio inside that box, with a fixed content description.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.R

/** The app logo glyph. */
@Composable
fun AppLogo(
    size: Dp = 36.dp,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(R.drawable.ic_logo),
        contentDescription = "اپ نمونه",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}
