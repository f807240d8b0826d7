/*
 * Fills its whole area as an extension composable on AnimatedVisibilityScope, drawing the Scrim
 * colour first and the gradient over it, so the two tints stack.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Scrim behind the player chrome: a flat tint plus a gradient darkening the top and bottom edges. */
class PlayerChromeScrim(private val full: Boolean) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
            // In full mode the top shade fades out by 26% of the height and the bottom shade
            // starts at 66%, leaving a 40% clear band. In compact mode those stops are 34% and
            // 56%, which narrows the band to 22%.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Scrim)
                    .background(Brush.verticalGradient(
                        0f to Color(0xA6000000),
                        (if (full) 0.26f else 0.34f) to Color.Transparent,
                        (if (full) 0.66f else 0.56f) to Color.Transparent,
                        1f to Color(0xB3000000),
                    ))
            )
    }
}
