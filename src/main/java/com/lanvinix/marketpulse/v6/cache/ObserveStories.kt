package com.lanvinix.marketpulse.v6.cache

import androidx.compose.runtime.snapshotFlow
import com.lanvinix.marketpulse.v6.stories.StoryStore
import kotlinx.coroutines.flow.drop

/** Marks stories dirty when groups, canPostTo, limits or brand change (initial value skipped). */
suspend fun observeStories() {
    // snapshotFlow compares lists element by element, so an equal reassignment emits nothing.
    snapshotFlow {
        listOf(StoryStore.groups, StoryStore.canPostTo, StoryStore.limits, StoryStore.brand)
    }.drop(1).collect { ChanCache.markDirty("stories") }
}
