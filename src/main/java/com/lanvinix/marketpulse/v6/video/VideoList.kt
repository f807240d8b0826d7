package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.VideoItem

/**
 * The ordered list the player navigates within for next/previous and the filmstrip.
 * Next/previous never step outside [items].
 */
class VideoList(
    val items: List<VideoItem>,
    val title: String,
    /** True when [items] are stored newest-first; [display] then shows them reversed. */
    val newestFirst: Boolean,
) {
    /**
     * Returns -1 when [id] is absent. With duplicate ids, the first match wins, so previous and
     * next both step from that one.
     */
    fun indexOf(id: String): Int = items.indexOfFirst { it.id == id }
    /** The item before [id]; null at the start of the list or if [id] isn't here. */
    fun previous(id: String): VideoItem? =
        indexOf(id).takeIf { it > 0 }?.let { items[it - 1] }
    /** The item after [id]; null at the end of the list or if [id] isn't here. */
    fun next(id: String): VideoItem? =
        indexOf(id).takeIf { it >= 0 && it < items.size - 1 }?.let { items[it + 1] }
    /** Items in display order: reversed when [newestFirst]. */
    val display: List<VideoItem> get() = if (newestFirst) items.asReversed() else items
}
