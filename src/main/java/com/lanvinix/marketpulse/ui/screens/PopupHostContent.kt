package com.lanvinix.marketpulse.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Hint in the popup to pull down to see the rest. */
@Composable
fun AnimatedVisibilityScope.PopupHostContent() {
    // A Persian-only literal with a one-line cap. Callable only inside AnimatedVisibility content.
    T(
        text = "برای دیدن بقیه، پایین بکشید",
        style = vz(size = 10.5, weight = FontWeight.Bold, color = Pal.body),
        maxLines = 1,
    )
}
