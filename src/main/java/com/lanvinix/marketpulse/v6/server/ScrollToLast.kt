/*
 * Animates the list scroll to the given last item index.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLast(listState: LazyListState, lastIndex: Int) = listState.animateScrollToItem(lastIndex)
