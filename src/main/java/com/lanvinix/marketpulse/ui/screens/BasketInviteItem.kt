/*
 * Invoking the item draws BasketInviteCard for the view model held at construction.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

// Portfolio list item: basket invite
internal class BasketInviteItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the view model reaches the card; the item keeps no other state.
        BasketInviteCard(vm)
    }
}
