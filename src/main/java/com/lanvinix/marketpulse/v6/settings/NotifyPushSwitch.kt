/*
 * Trailing switch for the push row, drawn from the pushOn flag passed in; toggling happens in the
 * row's onClick.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.TgSwitch

internal class NotifyPushSwitch(
    private val pushOn: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TgSwitch(on = pushOn,
        )
    }
}
