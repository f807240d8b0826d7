/*
 * Wraps Compose's HorizontalPager so a list of pages stays in two-way sync with an outside
 * selection. rememberSwipePagesState starts the pager on the selected item. SwipePages scrolls
 * when the selection changes from outside and reports each settled page through onSelected.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun <T> rememberSwipePagesState(pages: List<T>, selected: T): PagerState {
    // An empty list still yields one page, whose slot renders nothing because getOrNull returns
    // null.
    val safePageCount = pages.size.coerceAtLeast(1)
    // A selection not in the list gives index -1, so the pager starts on page 0.
    val initialPage = pages.indexOf(selected).coerceAtLeast(0)
    return rememberPagerState(initialPage = initialPage) { safePageCount }
}

/**
 * Page 2 offset 0.3 gives 2.3, clamped to 0 through pageCount-1.
 */
fun PagerState.livePosition(): Float =
    (currentPage + currentPageOffsetFraction).coerceIn(
        0f,
        (pageCount - 1).coerceAtLeast(0).toFloat(),
    )

@Composable
fun <T> SwipePages(
    pages: List<T>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    state: PagerState = rememberSwipePagesState(pages, selected),
    content: @Composable (T) -> Unit,
) {
    // The collector below runs once per state, so it reads these for current values without
    // restarting.
    val latestSelected by rememberUpdatedState(selected)
    val latestOnSelected by rememberUpdatedState(onSelected)
    val latestPages by rememberUpdatedState(pages)

    // Scroll the pager to the externally selected page unless the user is dragging.
    LaunchedEffect(selected, pages.size) {
        val index = pages.indexOf(selected)
        if (index >= 0 && index != state.currentPage && !state.isScrollInProgress) {
            state.animateScrollToPage(index)
        }
    }

    // Report each newly settled page back as the selection.
    LaunchedEffect(state) {
        snapshotFlow { state.settledPage }
            .distinctUntilChanged()
            .collect { index ->
                val page = latestPages.getOrNull(index)
                // Skipping a page equal to the selection stops a programmatic scroll from echoing
                // back as a callback.
                if (page != null && page != latestSelected) {
                    latestOnSelected(page)
                }
            }
    }

    HorizontalPager(
        state = state,
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        key = { index -> latestPages.getOrNull(index)?.toString() ?: "p$index" },
    ) { index ->
        latestPages.getOrNull(index)?.let { page -> content(page) }
    }
}
