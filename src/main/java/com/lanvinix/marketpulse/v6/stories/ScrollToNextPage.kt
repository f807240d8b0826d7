package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.pager.PagerState

// Advances the pager to the page after the given one.
internal suspend fun scrollToNextPage(pager: PagerState, page: Int) {
    // Suspends until the animation ends or the calling coroutine is cancelled.
    pager.animateScrollToPage(page + 1)
}
