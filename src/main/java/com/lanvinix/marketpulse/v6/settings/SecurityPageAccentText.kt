package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * Trailing "online" label, in the accent colour, for the current device row in the V6 security page.
 */
@Composable
fun RowScope.SecurityPageAccentText(accent: Color) {
    // The label is fixed text at size 14f in the caller's accent colour and does not reflect
    // connection state.
    T(tr("آنلاین", "online"), tg(14f, color = accent))
}
