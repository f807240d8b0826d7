package com.lanvinix.marketpulse.v6.channel

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.v6.DateFmt

internal sealed class VEl {
    abstract val key: String
    /**
     * Markers for times on the same day get equal keys.
     */
    data class Day(val ms: Long) : VEl() { override val key = "day:${DateFmt.dayKey(ms)}" }
    data class Post(val v: VideoItem) : VEl() { override val key get() = postKey(v) }
    data object Unread : VEl() { override val key = "unread-sep" }
}

/** A video post's key: the same "video_<id>" row key its focus key and deep link use. */
internal fun postKey(v: VideoItem): String = "video_${v.id}"
