package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.net.FeedVideo
import com.lanvinix.marketpulse.net.MarketVoiceItem

/** One flattened entry in the feed. */
sealed class FeedRow {
    /**
     * The type prefix keeps keys of different row types apart even when ids match.
     */
    abstract val key: String
    /**
     * Held as a String, so any ordering on it compares text, not parsed times.
     */
    abstract val sortKey: String
    /** What "done" persistence keys on. Differs from [key] only for a Signal,
     *  whose done key also carries its status and action time. */
    open val doneKey: String get() = key

    /**
     * Video and Voice keep the default doneKey, so their done state depends on the id alone.
     */
    data class Video(val video: FeedVideo) : FeedRow() {
        override val key get() = "video_" + video.id
        override val sortKey get() = video.publishedAt
    }

    /** A single signal item as a feed row. */
    data class Signal(val item: FeedItem) : FeedRow() {
        /** Identity stays the bare item id, so a status change keeps the same key … */
        override val key get() = "item_" + item.id
        /** … but 'done' is tied to the item's current status and its action
         *  time (creation time when there is none). */
        override val doneKey get() = "item_" + item.id + "_" + item.status.name + "_" + (item.actionAt ?: item.createdAt)
        /** actionAt when set, createdAt otherwise. */
        override val sortKey get() = item.actionAt ?: item.createdAt
    }

    data class Voice(val voice: MarketVoiceItem) : FeedRow() {
        override val key get() = "voice_" + voice.id
        override val sortKey get() = voice.createdAt
    }
}
