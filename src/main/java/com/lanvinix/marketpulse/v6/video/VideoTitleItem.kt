/*
 * Renders a video's title above a one-line meta line built by metaOf. Tapping anywhere in the
 * column toggles the title between collapsed and expanded. The toggle is local composable state
 * that starts collapsed for each video id.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

/**
 * عنوان + متا. لمس تیتر → باز/بستن عنوان کامل.
 */
internal class VideoTitleItem(
    private val video: VideoItem,
) {
    @Composable
    @Suppress("UnstableCollections")
    fun LazyItemScope.Content() {
        // Keyed on video.id: the expanded flag survives recomposition for the same video, but
        // resets to false when the item shows a different id.
        var full by remember(video.id) { mutableStateOf(false) }
        Column(
            Modifier
                .fillMaxWidth()
                .press { full = !full }
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 6.dp),
        ) {
            // The title shows 2 lines when collapsed and 8 when expanded. Titles longer than 8
            // lines still end in an ellipsis.
            T(
                video.title,
                style = tg(17.5f, FontWeight.Bold, TgC.text, 25f),
                maxLines = if (full) 8 else 2,
                overflow = TextOverflow.Ellipsis,
            )
            VSpace(3.dp)
            T(
                metaOf(video),
                style = tg(12.5f, color = TgC.text2, lineHeight = 17f),
                maxLines = 1,
            )
        }
    }
}
