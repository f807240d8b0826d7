package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Probes the picked video off the main thread.
internal suspend fun probeVideoInfo(ctx: Context, uri: Uri): StoryPrep.VideoInfo? =
    withContext(Dispatchers.IO) {
        // Exceptions are not caught here; they reach the caller.
        StoryPrep.probeVideo(ctx, uri)
    }
