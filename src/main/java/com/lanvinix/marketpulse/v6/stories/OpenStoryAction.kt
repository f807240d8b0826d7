/*
 * A click action that passes the context and the group's chat to StoryOpen.open.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context

internal class OpenStoryAction(
    private val ctx: Context,
    private val group: StoryGroup,
) : () -> Unit {
    override fun invoke() { StoryOpen.open(ctx, group.chat) }
}
