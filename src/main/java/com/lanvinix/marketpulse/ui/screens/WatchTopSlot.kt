package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * Named "watch.top" slot at the top of the watch screen.
 */
class WatchTopSlot(private val vm: AppViewModel) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // Passes the fixed key "watch.top" to Slot along with the view model.
        Slot(vm, "watch.top")
    }
}
