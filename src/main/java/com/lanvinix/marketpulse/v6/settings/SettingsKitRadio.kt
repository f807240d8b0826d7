package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.L

/** Marked when the app language is English. */
private val SettingsKitRadio: @Composable RowScope.() -> Unit = {
    RadioMark(!L.isFa)
}
