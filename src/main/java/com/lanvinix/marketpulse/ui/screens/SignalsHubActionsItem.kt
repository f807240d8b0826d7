/*
 * Draws the Actions card of the signals hub; ActionsSection builds a SignalsHubActionsItem and
 * invokes it at once within the caller's lazy item scope.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal

private class SignalsHubActionsItem(
    private val vm: AppViewModel,
    private val actions: List<FeedRow>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // remember(vm) keeps one click lambda while the view model stays the same; it captures no
        // list, so a new actions list needs no new lambda.
        HubCard(Ic.signals, AppViewModel.SignalsSection.Actions.label,
            "خرید و فروش‌های سبدهای خودتان، با تعداد سهم شما",
            pendingCount(vm, actions), actions.size, Pal.muted,
            onClick = remember(vm) { { vm.openSignalsSection(AppViewModel.SignalsSection.Actions) } }
        )
    }
}

/** The Actions card of the signals hub. */
@Composable
internal fun LazyItemScope.ActionsSection(vm: AppViewModel, actions: List<FeedRow>) = SignalsHubActionsItem(vm, actions)(this)
