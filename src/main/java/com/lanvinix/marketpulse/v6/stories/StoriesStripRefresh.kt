/*
 * Prunes the story cache once, then refreshes the story store every sixty seconds until the
 * calling coroutine is cancelled.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

internal suspend fun refreshStories(ctx: Context, vm: AppViewModel) {
    StoryCache.prune(ctx)
    while (true) {
        StoryStore.refresh(ctx, vm.viewModelScope)
        delay(60_000L)
    }
}
