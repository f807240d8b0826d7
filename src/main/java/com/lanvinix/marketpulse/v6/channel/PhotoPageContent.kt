/*
 * Shows one pager page as a zoomable photo; taps flip the shared UI-visible flag and zoom changes
 * update the shared zoomed flag.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Both flags are shared by every page; invoke takes a pager scope and page index, like a pager's
 * page content.
 */
private data class PhotoPageContent(
    private val photos: List<ChannelProfileApi.Photo>,
    private val pager: PagerState,
    private val uiVisible: MutableState<Boolean>,
    private val zoomed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // An index past the list shows nothing, e.g. page 3 with two photos.
        val photo = photos.getOrNull(page) ?: return
        // The zoom callback is recreated when page or pager changes, so it always compares against
        // the right page.
        ZoomablePhoto(
            photo = photo,
            onTap = remember { { uiVisible.value = !uiVisible.value } },
            onZoomed = remember(page, pager) {
                { isZoomed: Boolean ->
                    // only the page currently shown by the pager updates the zoomed state
                    if (page == pager.currentPage) zoomed.value = isZoomed
                }
            },
        )
    }
}
