/*
 * Adds one lazy-list row per preview, each a LockedPreviewCard tinted with the accent and wired to
 * DailyLockedOpenSubscriptions.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.lanvinix.marketpulse.net.VideoPreview
import com.lanvinix.marketpulse.ui.AppViewModel

/** Locked previews of the daily videos; tapping one opens the subscriptions. */
internal fun LazyListScope.DailyLockedItemContent(
    previews: List<VideoPreview>,
    accent: Color,
    vm: AppViewModel,
) {
        // An empty list adds no rows; remember(vm) keeps the same click lambda across
        // recompositions until the view model instance changes.
        items(previews) { preview ->
            LockedPreviewCard(preview, accent, remember(vm) { { DailyLockedOpenSubscriptions(vm) } })
        }
    }
