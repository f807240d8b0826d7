/*
 * Trailing switch for the signal sound row, showing vm.soundSignals; only on is passed, and the
 * enclosing row's onClick does the toggling.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.TgSwitch

internal class NotifySoundSignalsSwitch(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TgSwitch(on = vm.soundSignals,
        )
    }
}
