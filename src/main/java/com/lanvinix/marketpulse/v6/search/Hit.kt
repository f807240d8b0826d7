package com.lanvinix.marketpulse.v6.search

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.rowPreview
import com.lanvinix.marketpulse.v6.chats.rowTime
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.latinDigits

/**
 * One global-search result. `key` is namespaced per source so a video and a
 * message with the same id never collide.
 */
sealed class Hit {
    abstract val key: String

    /** epoch-ms of the underlying item */
    abstract val ms: Long?

    /** The row title: the system chat's name, or the channel's title. */
    val title: String get() = when (this) {
        is Feed -> sysName(sys)
        is Server -> ch.title
        is Video -> sysName(sys)
    }

    /**
     * The one-line body: a feed row's preview after its kind word, a channel message's [Server.sub],
     * or "Video" and the video's title.
     */
    fun snippet(vm: AppViewModel): String = when (this) {
        is Feed -> {
            val (sender, _, snippet) = rowPreview(vm, row)
            (if (sender != null) "$sender " else "") + snippet
        }
        is Server -> sub
        is Video -> L.t("ویدیو", "Video") + " " + v.title
    }

    /** A chat-feed message row */
    class Feed(val sys: SysChat, val row: FeedRow) : Hit() {
        override val key get() = "m:${row.key}"
        override val ms get() = rowTime(row)
    }


    /** A channel message found by search, with its matched text `shown` */
    class Server(val ch: V6Channels.Channel, val m: V6Channels.Message, val shown: String) : Hit() {
        /**
         * The channel id is included, so equal message ids in different channels still get
         * distinct keys.
         */
        override val key get() = "s:${ch.id}:${m.id}"
        override val ms get() = m.publishedAt
        /** The sub-line: title → matched snippet → media name → generic kind label. */
        val sub: String get() {
            // Runs of whitespace, including newlines, collapse to single spaces so the snippet
            // fits on one sub-line.
            val text = latinDigits(shown.replace(Regex("\\s+"), " ").trim())
            val title = latinDigits(videoTitleOf(m).replace(Regex("\\s+"), " ").trim())
            // A title always leads; the snippet follows after " · " only when non-empty.
            if (title.isNotEmpty()) return if (text.isNotEmpty()) "$title · $text" else title
            if (text.isNotEmpty()) return text
            // An unrecognised kind yields an empty sub-line.
            return when (m.kind) {
                "image" -> L.t("عکس", "Photo")
                "video" -> L.t("ویدیو", "Video")
                "file" -> m.media?.name ?: L.t("فایل", "File")
                "voice" -> L.t("ویس", "Voice")
                else -> ""
            }
        }
    }

    /** A video item from a system chat */
    class Video(val sys: SysChat, val v: VideoItem) : Hit() {
        override val key get() = "v:${sys.id}:${v.id}"
        /**
         * A publishedAt of zero or below is treated as unknown, so such videos report no time
         * rather than epoch zero.
         */
        override val ms: Long? get() = v.publishedAt.takeIf { it > 0 }
    }

}
