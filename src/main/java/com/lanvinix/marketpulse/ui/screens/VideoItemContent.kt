package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.videoRowMenu

// Row content for a list of videos: each row is a VideoCard inside a Box carrying the row menu.
internal class VideoItemContent(
    private val items: List<VideoItem>,
    private val vm: AppViewModel,
    private val fixed: AppViewModel.VideoSection?,
    private val accent: androidx.compose.ui.graphics.Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val v = items[index]
        Box(modifier = Modifier.videoRowMenu(vm, v, fixed), contentAlignment = Alignment.TopStart) {
            // Keyed on vm and v, so the handler survives recomposition and is rebuilt only when
            // either changes.
            val click = androidx.compose.runtime.remember(vm, v) { videoCardClick(vm, v) }
            VideoCard(vm, v, accent, click)
        }
    }
}

/** Tap on a video card: opens the video in the player. */
private fun videoCardClick(vm: AppViewModel, v: VideoItem): () -> Unit = { vm.openVideo(v) }
