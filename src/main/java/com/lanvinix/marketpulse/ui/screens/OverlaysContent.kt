/*
 * Shows two centered, single-line gesture hints for the zoom viewer, one for zooming and one for
 * closing, stacked 6 dp apart in a Column; as an AnimatedVisibilityScope extension it can only be
 * called inside AnimatedVisibility content.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tr

/** Zoom-viewer gesture hints. */
@Composable
fun AnimatedVisibilityScope.OverlaysContent() {
    // spacedBy puts 6 dp only between the children, with none above or below.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(tr("با دو انگشت یا دو بار زدن، بزرگ و کوچک کنید", "Pinch or double-tap to zoom"), style = vz(size = 11.0, weight = FontWeight.Medium, color = ViewerText), maxLines = 1)
        T(tr("برای بستن یک بار بزنید", "Tap once to close"), style = vz(size = 11.0, weight = FontWeight.Medium, color = ViewerText), maxLines = 1)
    }
}
