/*
 * Renders the full-screen subscriptions page: a header with a back control and title, a persistent
 * mini-player, then a lazy list holding the plan picker. All state comes from the AppViewModel
 * passed in. The screen reads vm.dailyLiveHint and sends user actions back through the view model.
 * The back pill calls closeSubscriptions. The picker's trailing callback requests the Daily video
 * section and then switches to the Videos tab.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Dims
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.safeTopPadding

@Composable
fun SubscriptionsScreen(vm: AppViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Pal.appBg)
            .safeTopPadding(),
    ) {
        // header
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 10.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole padded pill is the tap target, and closing the screen is left to the view
            // model.
            Row(
                Modifier
                    .clip(RoundedCornerShape(Dims.pillRadius))
                    .tap { vm.closeSubscriptions() }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The shared chevron is rotated 180 degrees so it points the other way and serves
                // as the back arrow.
                Icon(Ic.chevron, Modifier.rotate(180f), 18.dp, Pal.body)
            }
            Spacer(Modifier.size(4.dp))
            T("اشتراک‌های آسمان‌نگار", vz(15.5, FontWeight.ExtraBold), maxLines = 1)
        }

        // Persistent mini-player above the list.
        NowPlayingBar(Modifier.padding(horizontal = 12.dp), 0.dp, 4.dp)

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 40.dp),
        ) {
            // Fixed keys tie each item's state to its identity rather than its position in the
            // list.
            item(key = "picker") {
                // The hint is read inside the item, so the picker gets the view model's current
                // value whenever this item composes.
                val dailyLiveHint = vm.dailyLiveHint
                PlanPicker(
                    vm,
                    true,
                    true,
                    dailyLiveHint,
                ) {
                    // The Daily section is requested before the tab switch, so the request is
                    // already made when Videos becomes the current tab.
                    vm.requestVideoSection(AppViewModel.VideoSection.Daily)
                    vm.goTab(Tab.Videos)
                }
            }
            // Keeps the last rows clear of the navigation bar.
            item(key = "nav-clear") {
                Spacer(Modifier.navigationBarsPadding())
            }
        }
    }
}
