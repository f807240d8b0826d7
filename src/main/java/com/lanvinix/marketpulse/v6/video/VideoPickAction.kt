package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.VideoItem

/**
 * Per-card pick action: invokes [onPick] with [item].
 */
internal fun videoPickAction(onPick: (VideoItem) -> Unit, item: VideoItem): () -> Unit =
    { onPick(item) }
