package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.data.Tab
import kotlinx.coroutines.delay

/**
 * Pull-to-refresh for the tab currently on screen. Each tab reloads its own data, then the spinner stays up until
 * [pullBusy] reports the tab idle or [PULL_TIMEOUT_MS] has passed. While a subscription is still needed, Portfolio
 * and Watch only reload the locked page. When [offline], the spinner drops right after the settle delay.
 */
internal suspend fun AppViewModel.runPullRefresh(page: Tab, offline: Boolean) {
    // Taken before the reloads start, so the 8,000 ms ceiling includes the 500 ms settle delay and
    // the launch time of every load.
    val startedAt = System.currentTimeMillis()
    // Passed to pullBusy so the idle check follows the same locked-page path that was reloaded.
    val subscribedPage = needsSubscription &&
        (page == Tab.Portfolio || page == Tab.Watch)
    when (page) {
        Tab.Signals -> {
            refreshFeed(true)
            refreshMarket()
            loadAnnouncement()
        }
        Tab.Portfolio -> if (subscribedPage) pullLockedPage() else {
            refreshFeed(true)
            refreshMarket()
            refreshPortfolioToday(true)
            refreshValueHistory(true)
            loadBaskets(true)
            loadCapital(true)
            loadPriceBasis(true)
        }
        Tab.MyPortfolio -> {
            loadMyHoldings(true)
            refreshMarket()
        }
        Tab.Watch -> if (subscribedPage) pullLockedPage() else {
            refreshMarket()
            refreshFeed(true)
        }
        Tab.Videos -> loadVideos(true)
        Tab.Profile -> {
            loadTelegram(true)
            loadTermsStatus(true)
            refreshFeed(true)
        }
    }
    // Let the loads started above register before the busy state is sampled.
    delay(PULL_SETTLE_MS)
    if (offline) {
        refreshing = false
        return
    }
    // Wait for the reloads to finish, but never longer than the ceiling.
    while (pullBusy(page, subscribedPage) && System.currentTimeMillis() - startedAt < PULL_TIMEOUT_MS) delay(150)
    // Reached on idle or on timeout alike, so the spinner clears even if loads are still running.
    refreshing = false
}

private const val PULL_TIMEOUT_MS = 8_000L

private const val PULL_SETTLE_MS = 500L
