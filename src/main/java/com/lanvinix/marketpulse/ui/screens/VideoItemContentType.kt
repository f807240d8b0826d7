/*
 * Turns a per-video content-type function into an index lookup over items; indices outside items
 * throw.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.net.VideoItem

internal class VideoItemContentType(
    private val contentType: (VideoItem) -> Any?,
    private val items: List<VideoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
