/*
 * Draws one row of story-compose toggles from state handed in at construction. Calling the
 * instance shows an optional audience pill and a notify pill, and taps write back into that same
 * state, opening the audience sheet or flipping the notify flag for the caller to observe.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Audience and notify toggles; the audience pill is shown only for brands.
internal class StoryComposeRowContent(
    private val isBrand: Boolean,
    private val audience: SnapshotStateList<String>,
    private val audienceSheet: MutableState<Boolean>,
    private val notify: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isBrand) {
                // Weight 1f gives the audience pill all width left over after the notify pill.
                AudiencePill(
                    audience,
                    Modifier.weight(1f),
                    { audienceSheet.value = true },
                )
            }
            // Reading notify.value here makes the row recompose when the flag changes; each tap
            // inverts it.
            NotifyPill(
                notify.value,
                onToggle = { notify.value = !notify.value },
            )
        }
    }
}
