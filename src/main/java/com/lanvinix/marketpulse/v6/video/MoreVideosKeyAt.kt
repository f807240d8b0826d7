package com.lanvinix.marketpulse.v6.video

/**
 * Maps a list index to the [key] of the item at that index.
 */
internal fun <T> moreVideosKeyAt(
    key: (T) -> Any,
    items: List<T>,
): ((Int) -> Any) = { i ->
    key(items[i])
}
