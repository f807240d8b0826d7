package com.lanvinix.marketpulse.v6.video

/**
 * Maps a list index to the [contentType] of the item at that index.
 */
internal fun <T> moreVideosContentTypeAt(contentType: (T) -> Any?, items: List<T>): ((Int) -> Any?) =
    { i -> contentType(items[i]) }
