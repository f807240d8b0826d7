package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent

// Trailing check mark for a selected setting row.
internal val checkMarkTrailing: @Composable RowScope.() -> Unit = {
    TgIcon(TgIcons.check, accent, 22.dp)
}
