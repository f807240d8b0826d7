/*
 * Wraps WatchBasketPickerCard as a lazy-list item, passing the view model and chosen flag straight
 * through.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

class WatchBasketPickerSlot(private val vm: AppViewModel, private val chosen: Boolean) {
    @Composable
    fun Content(scope: LazyItemScope) {
        WatchBasketPickerCard(vm, chosen)
    }
}
