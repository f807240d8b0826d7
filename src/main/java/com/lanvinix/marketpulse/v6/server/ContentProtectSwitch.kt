package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgSwitch

/**
 * Trailing switch of the content-protection setting row, showing [protect].
 */
internal class ContentProtectSwitch(private val protect: Boolean) {
    /**
     * Takes the setting row's RowScope so it can be called inside that row.
     */
    @Composable
    operator fun invoke(settingRow: RowScope) {
        TgSwitch(protect)
    }
}
