/*
 * Wraps a per-video key function as an index lookup over the captured items.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.net.VideoItem

internal class VideoItemKey(
    private val key: (VideoItem) -> Any,
    private val items: List<VideoItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
