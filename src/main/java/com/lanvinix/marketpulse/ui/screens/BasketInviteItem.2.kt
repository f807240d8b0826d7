package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * Lazy-list wrapper; BasketInviteCard takes all its state from vm.
 */
@Composable
internal fun LazyItemScope.BasketInviteItem(vm: AppViewModel) {
    BasketInviteCard(vm)
}
