package com.lanvinix.marketpulse.v6.media

import android.media.MediaDataSource

// What gets handed to the player.
sealed class PlaySource {
    data class Remote(val url: String, val headers: Map<String, String> = emptyMap()) : PlaySource()
    /**
     * Progress is a function, so each call reads the current cache state rather than a snapshot.
     */
    class Cached(
        val source: MediaDataSource,
        // Supplies the current cache progress on demand.
        val progress: () -> CacheProgress,
    ) : PlaySource()
}
