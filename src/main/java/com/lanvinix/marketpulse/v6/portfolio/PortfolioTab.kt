/*
 * Builds the portfolio tab: a header with the title and, for publishers, a publish button, then a
 * segmented control above swipeable pages for three page ids. The selected id is read from
 * V6Ui.portSeg. Tapping a segment and swiping a page both go through selectSeg, which maps the id
 * to a Tab and calls vm.goTab, so selection changes are sent to the view model rather than kept
 * locally. One pager state drives both the pages and the segment indicator. Each page is wrapped
 * by PortfolioPage, whose pull-to-refresh reloads the Tab mapped from that page's id.
 */
package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.MyPortfolioScreen
import com.lanvinix.marketpulse.ui.screens.PortfolioScreen
import com.lanvinix.marketpulse.ui.screens.PublishBatchBar
import com.lanvinix.marketpulse.ui.screens.WatchScreen
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.chats.PublishMenu
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.net.ConnectingTitle
import com.lanvinix.marketpulse.v6.promo.PromoLockedScreen
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.Segmented
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.livePosition
import com.lanvinix.marketpulse.v6.rememberSwipePagesState
import com.lanvinix.marketpulse.v6.SwipePages
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tr

/**
 * This order sets the page order in SwipePages. The ids must match the Segmented option keys and
 * the tabOf cases, because any other id falls back to Tab.Portfolio.
 */
private val PORT_PAGES = listOf("basket", "mine", "watch")

/**
 * Portfolio hub: one surface with three segmented views:
 *   model basket / my holdings / watchlist.
 */
@Composable
fun PortfolioTab(vm: AppViewModel) {
    // Selection is not held here. This function only asks for changes through vm.goTab, so the
    // shown segment moves only when V6Ui.portSeg changes.
    val seg = V6Ui.portSeg
    // Setting this to true shows PublishMenu at the end of the function, and the menu's dismiss
    // callback sets it back to false.
    var publish by remember { mutableStateOf(false) }
    // Pager state shared by the segmented control and the swipe pages.
    val pager = rememberSwipePagesState(PORT_PAGES, seg)

    Column(Modifier.fillMaxSize().background(Pal.appBg)) {
        // Header, publish-batch bar, segmented control and now-playing bar.
        Column(Modifier.fillMaxWidth().background(TgC.bg).safeTopPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp, top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConnectingTitle(
                    tr("پورتفو", "Portfolio"), style = tg(24f, FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f),
                )
                // Only publishers get the edit button. Everyone else gets an empty 46dp box, so
                // the header row keeps a height without it.
                if (vm.isPublisher) {
                    CircleIconButton(
                        TgIcons.edit, { publish = true },
                        TgC.text, contentDescription = tr("انتشار", "Publish"),
                    )
                } else {
                    Box(Modifier.height(46.dp))
                }
            }
            // Forces right-to-left layout for the batch bar, whatever the surrounding direction
            // is.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                Box(Modifier.padding(horizontal = 12.dp)) {
                    PublishBatchBar(vm)
                }
            }

            VSpace(6.dp)
            // progress is a lambda, so the indicator reads the pager's live position while a drag
            // is in progress and not just the settled selection.
            Segmented(
                options = listOf(
                    "basket" to tr("سبد مدیر", "Model basket"),
                    "mine" to tr("خرید من", "My holdings"),
                    "watch" to tr("دیده\u200cبان", "Watchlist"),
                ),
                selected = seg,
                onSelect = { selectSeg(vm, it) },
                progress = { pager.livePosition() },
            )

            NowPlayingBar(Modifier.padding(horizontal = 12.dp))

            VSpace(10.dp)
            Box(Modifier.fillMaxWidth().height(0.6.dp).background(TgC.sep))
        }

        // Gets the same seg and selectSeg callback as Segmented, so a swipe and a tap reach the
        // same goTab path.
        SwipePages(
            PORT_PAGES, seg, { selectSeg(vm, it) }, Modifier.weight(1f).fillMaxWidth(), pager,
        ) { id ->
            PortfolioPage(vm, id) {
                // Without a subscription every page but "mine" shows the locked panel.
                if (vm.needsSubscription && id != "mine") {
                    // The locked panel covers both "basket" and "watch"; only "mine" stays usable
                    // without a subscription.
                    PromoLockedScreen(vm, Modifier.fillMaxSize())
                } else when (id) {
                    "mine" -> MyPortfolioScreen(vm)
                    "watch" -> WatchScreen(vm)
                    else -> PortfolioScreen(vm)
                }
            }
        }
    }

    // Sits outside the Column, so the menu is composed after the whole layout rather than inside
    // the header.
    if (publish) PublishMenu(vm, { publish = false })
}

private fun selectSeg(vm: AppViewModel, id: String) {
    vm.goTab(tabOf(id))
}

/**
 * Anything other than "mine" or "watch", including "basket", maps to Tab.Portfolio. For example,
 * tabOf("watch") gives Tab.Watch.
 */
private fun tabOf(id: String): Tab = when (id) {
    "mine" -> Tab.MyPortfolio
    "watch" -> Tab.Watch
    else -> Tab.Portfolio
}

/** Lays out one page right-to-left inside a pull-to-refresh box; refreshing
 *  reloads that page's tab. The no-op vertical scrollable lets the box take
 *  part in vertical scrolling. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PortfolioPage(vm: AppViewModel, id: String, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // isRefreshing reads one shared vm.refreshing flag. A refresh started from any page
        // therefore shows its indicator on every page.
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = { vm.pullRefresh(tabOf(id)) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Returning 0f reports each scroll delta as unconsumed, so this modifier never takes
            // scrolling away from the content.
            Box(Modifier.fillMaxSize().scrollable(rememberScrollableState { 0f }, Orientation.Vertical)) {
                content()
            }
        }
    }
}
