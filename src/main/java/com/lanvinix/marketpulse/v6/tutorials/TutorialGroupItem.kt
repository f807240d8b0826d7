/*
 * Builds a lazy-list item that draws every tutorial of one category inside a single GroupCard, and
 * each row passes its own tutorial to onPlay when clicked.
 */
package com.lanvinix.marketpulse.v6.tutorials

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvinix.marketpulse.v6.GroupCard

/**
 * One grouped card holding an entire tutorial category (all its rows).
 */
@Suppress("ktlint:standard:function-naming")
internal fun TutorialGroupItem(
    rows: List<TutorialsApi.Tutorial>,
    onPlay: (TutorialsApi.Tutorial) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    GroupCard {
        // Each row's click lambda is remembered, keyed on onPlay and the tutorial.
        rows.forEachIndexed { i, t ->
            val onClick = remember(onPlay, t) { { onPlay(t) } }
            // Only rows after the first get a divider, so no line appears above the top row.
            TutorialRow(t, showDivider = i > 0, onClick = onClick)
        }
    }
}
