/*
 * Draws the VIP videos card of the signals hub; VideosSection takes the rows before the view model
 * and builds a SignalsHubVideosItem that it invokes at once.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.chats.unreadOf

private class SignalsHubVideosItem(
    private val videos: List<FeedRow>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The unread count comes from unreadOf with the current Android context rather than from
        // the view model as in the other hub cards; the click is remembered per view model.
        HubCard(Ic.video, AppViewModel.SignalsSection.Videos.label,
            "تحلیل‌های ویدیویی اختصاصی",
            unreadOf(LocalContext.current, videos), videos.size, Pal.muted,
            onClick = remember(vm) { { vm.openSignalsSection(AppViewModel.SignalsSection.Videos) } }
        )
    }
}

/** The VIP videos card of the signals hub. */
@Composable
internal fun LazyItemScope.VideosSection(videos: List<FeedRow>, vm: AppViewModel) = SignalsHubVideosItem(videos, vm)(this)
