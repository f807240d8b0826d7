/*
 * Passes the next story and 25 × 1024 × 1024 bytes (26,214,400) to StoryMemory.prepare.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context

internal suspend fun prefetchStory(
    ctx: Context,
    next: Story
) {
    StoryMemory.prepare(ctx, next, 25L * 1024L * 1024L)
}
