/*
 * Draws the Advice card of the signals hub, feeding HubCard the pendingCount of the advice rows
 * and their full count as the total.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal

private class SignalsHubAdviceItem(
    private val vm: AppViewModel,
    private val advice: List<FeedRow>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click lambda is remembered per view model only, as it opens the Advice section and
        // reads nothing from the advice list.
        HubCard(Ic.mic, AppViewModel.SignalsSection.Advice.label,
            "ویس‌ها و نکته‌های تحلیلی مدیر",
            pendingCount(vm, advice), advice.size, Pal.muted,
            onClick = remember(vm) { { vm.openSignalsSection(AppViewModel.SignalsSection.Advice) } }
        )
    }
}

/** The Advice card of the signals hub. */
@Composable
internal fun LazyItemScope.AdviceSection(vm: AppViewModel, advice: List<FeedRow>) = SignalsHubAdviceItem(vm, advice)(this)
