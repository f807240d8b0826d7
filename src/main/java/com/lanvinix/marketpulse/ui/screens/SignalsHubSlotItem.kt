/*
 * Renders the Slot for key signals.hub with the view model, as one item of the signals hub list.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

private class SignalsHubSlotItem(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Slot(vm, "signals.hub")
    }
}
