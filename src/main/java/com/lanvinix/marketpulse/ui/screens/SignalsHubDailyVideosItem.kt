package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal

private class SignalsHubDailyVideosItem(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Pending and total both come from the view model rather than from a passed list.
        HubCard(Ic.video, "ویدیوهای روزانه",
            "تحلیل عمیق روزانه بازار — داخل اشتراک شما",
            dailyVideoPending(vm), vm.videosDaily.size, Pal.muted,
            onClick = remember(vm) {
                {
                    // The section is requested before goTab, so Daily is already chosen when the
                    // Videos tab shows.
                    vm.requestVideoSection(AppViewModel.VideoSection.Daily)
                    vm.goTab(Tab.Videos)
                }
            }
        )
    }
}
