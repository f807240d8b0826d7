package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal

private class SignalsHubAllItem(
    private val vm: AppViewModel,
    private val all: List<FeedRow>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Pending comes from allPending(vm), while the total is the passed list's size, so the
        // two numbers can draw on different sources.
        HubCard(Ic.inbox, AppViewModel.SignalsSection.All.label,
            "تاریخچه کامل — همه سبدها و همه نوع‌ها",
            allPending(vm), all.size, Pal.muted,
            onClick = remember(vm) { { vm.openSignalsSection(AppViewModel.SignalsSection.All) } }
        )
    }
}
