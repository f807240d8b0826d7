/*
 * Holds one daily video preview built by VideoLists.previews; thumbnail and duration may be null.
 */
package com.lanvinix.marketpulse.net

data class VideoPreview(
    val id: String,
    val title: String,
    val thumbnail: String?,
    val duration: String?,
    val publishedAt: Long,
)
