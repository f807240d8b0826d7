/*
 * Builds the strip entry for starting a new story. With exactly one target, a click goes straight
 * to the story composer for that target's chat. With any other number of targets, it sets the
 * shared pickTarget flag, which the owner of that state reads to let the user choose.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr

internal class NewStoryItem(
    private val targets: List<StoryTarget>,
    private val pickTarget: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StripItem(
            label = tr("استوری تازه", "New story"),
            ring = false,
            onClick = remember(targets) {
                {
                    // The remember call is keyed on targets, so the click lambda is rebuilt only
                    // when the list changes. An empty list also takes the else branch and sets the
                    // flag.
                    if (targets.size == 1) {
                        NavBus.push(Route.StoryCompose(targets[0].chat))
                    } else {
                        pickTarget.value = true
                    }
                }
            },
        ) {
            TgIcon(TgIcons.add, accent, 26.dp)
        }
    }
}
