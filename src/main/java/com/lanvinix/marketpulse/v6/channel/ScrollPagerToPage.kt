/*
 * Animates the pager to page i, suspending until the animation ends.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPage(pager: PagerState, i: Int) {
    pager.animateScrollToPage(i)
}
