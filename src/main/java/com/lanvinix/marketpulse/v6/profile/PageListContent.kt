package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.BottomBarClear

private class PageListContent(
    private val pageList: (String) -> LazyListState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(page: String) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = pageList(page),
            contentPadding = BottomBarClear,
        ) {
            // Keyed by page so each page's item keeps its own identity; any page other than
            // "support" shows subscriptions.
            item(key = page) {
                if (page == "support") SupportSegment(vm) else SubscriptionsSegment(vm)
            }
            // An extra 18 dp spacer after the segment, added on top of the BottomBarClear padding.
            item(key = "nav-clear") {
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}
