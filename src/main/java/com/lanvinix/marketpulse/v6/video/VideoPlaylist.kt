/*
 * Works out, for a video opened from a chat, the playlist it belongs to, an up-to-date copy of the
 * item, its caption and its owner. Each function branches on the video id prefix ("tut_" for
 * tutorials, "ch_" for channel messages, otherwise view-model feeds) and on a "ch:" prefix in the
 * place's chat id. Channel videos are rebuilt from ChannelStore messages by serverVideoItem, and
 * freshVideo and videoCaptionOf match against the ids it builds. The functions keep no state of
 * their own and read the stores and view model at call time.
 */
package com.lanvinix.marketpulse.v6.video

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.serverAvatar
import com.lanvinix.marketpulse.v6.tutorials.TutorialsStore
import com.lanvinix.marketpulse.v6.tutorials.clockOf
import com.lanvinix.marketpulse.v6.tutorials.toVideoItem

/** فهرستِ ویدیوهای همین گفتگو، اگر این ویدیو در آن باشد؛ وگرنه null. */
fun videoListOf(vm: AppViewModel, v: VideoItem, place: VideoPlace?): VideoList? {
    // Tutorial videos are handled before the place is checked, so they get a list even when place
    // is null.
    if (v.id.startsWith("tut_")) {
        val allVideo = (TutorialsStore.listing?.items ?: emptyList()).map { it.toVideoItem() }
        if (allVideo.any { it.id == v.id }) return VideoList(allVideo, L.t("آموزش‌های دیگر", "More tutorials"), newestFirst = false)
        return null
    }
    if (place == null) return null
    val sub = L.t("ویدیوهای دیگر این کانال", "More from this channel")
    if (place.chatId.startsWith("ch:")) {
        val chId = place.chatId.removePrefix("ch:")
        // Only messages that are undeleted videos with media and a seq are listed; a video whose
        // message fails any of these checks gets null.
        val all = (ChannelStore.messages[chId] ?: emptyList())
            .filter { it.kind == "video" && !it.deleted && it.media != null && it.seq != null }
            .map { serverVideoItem(it) }
        if (all.any { it.id == v.id }) return VideoList(all, sub, newestFirst = true)
        return null
    }
    // An unknown chat id gives an empty list, so the result is null.
    val all: List<VideoItem> = when (place.chatId) {
        SysChat.Daily.id -> vm.videosDaily
        SysChat.VipVideos.id -> vm.videosVip
        SysChat.Signals.id -> vm.feed?.videos.orEmpty().filter { it.videoUrl.isNotBlank() }.map { it.toVideoItem() }
        else -> emptyList()
    }
    if (all.any { it.id == v.id }) {
        // صعودیِ زمانی؛ در زمانِ برابر، ترتیبِ معکوسِ فهرست
        val asc = all.withIndex().sortedWith(compareBy({ it.value.publishedAt }, { -it.index })).map { it.value }
        return VideoList(asc, sub, newestFirst = true)
    }
    return null
}

/**
 * The title comes from the trimmed media title if it is not empty, then from the first non-blank
 * text line cut to 60 characters, then from a localized "Video".
 */
fun serverVideoTitle(m: V6Channels.Message): String =
    m.media?.title?.trim()?.takeIf { it.isNotEmpty() }
        ?: m.text.lineSequence().firstOrNull { it.trim().isNotEmpty() }?.trim()?.take(60)
        ?: L.t("ویدیو", "Video")

/**
 * A missing media path becomes an empty URL, and a missing publishedAt becomes 0.
 */
fun serverVideoItem(m: V6Channels.Message): VideoItem = VideoItem(
    id = "ch_${m.id}",
    title = serverVideoTitle(m),
    thumbnail = null,
    videoUrl = m.media?.path ?: "",
    description = null,
    publishedAt = m.publishedAt ?: 0,
    duration = clockOf(m.media?.durationSec?.toInt()),
)

/** نسخهٔ تازهٔ همین ویدیو از منبعش (آموزش‌ها، کانال یا فیدها). */
fun freshVideo(vm: AppViewModel, v: VideoItem, place: VideoPlace?): VideoItem {
    val db: VideoItem? = when {
        v.id.startsWith("tut_") -> TutorialsStore.listing?.items?.firstOrNull { "tut_${it.id}" == v.id }?.toVideoItem()
        v.id.startsWith("ch_") -> {
            // A channel video is only looked up when place is a "ch:" chat; otherwise db is null
            // and v is returned unchanged.
            val chId = place?.chatId?.takeIf { it.startsWith("ch:") }?.removePrefix("ch:")
            val msgId = v.id.removePrefix("ch_")
            chId?.let { c -> ChannelStore.messages[c]?.firstOrNull { it.id == msgId }?.let { serverVideoItem(it) } }
        }
        else -> vm.videosDaily.firstOrNull { it.id == v.id }
            ?: vm.videosVip.firstOrNull { it.id == v.id }
            ?: vm.feed?.videos.orEmpty().firstOrNull { it.id == v.id }?.toVideoItem()
    }
    // videoUrlِ خودِ v نگه داشته می‌شود
    return if (db != null && db != v) db.copy(videoUrl = v.videoUrl) else v
}

/** کپشنِ ویدیو: برای ویدیوی کانالی متنِ پیامِ خودش، وگرنه توضیحِ ویدیو. */
fun videoCaptionOf(v: VideoItem, place: VideoPlace?): VideoCaption? {
    // A channel video in a channel place uses only its message text and entities; a missing or
    // blank message gives null and never falls back to the description.
    if (v.id.startsWith("ch_") && place != null && place.chatId.startsWith("ch:")) {
        val msg = ChannelStore.messages[place.chatId.removePrefix("ch:")]
            ?.firstOrNull { it.id == v.id.removePrefix("ch_") }
        if (msg != null && msg.text.isNotBlank()) return VideoCaption(msg.text, msg.entities)
        return null
    }
    val desc = v.description?.trim().orEmpty()
    return if (desc.isEmpty()) null else VideoCaption(desc, emptyList())
}

/** صاحبِ محتوا: نام و آواتارِ گفتگو. */
fun videoOwnerOf(v: VideoItem, place: VideoPlace?): VideoOwner {
    if (place == null) {
        // With no place, the owner has a null chat id and the logo avatar.
        val t = if (v.id.startsWith("tut_")) L.t("آموزش‌های ویدئویی", "Video tutorials") else L.t("برند نمونه", "Sample Brand")
        return VideoOwner(null, t, AvatarSpec.Logo)
    }
    val av = when {
        // A missing channel or an unknown system chat falls back to the logo avatar.
        place.chatId.startsWith("ch:") -> ChannelStore.channel(place.chatId.removePrefix("ch:"))?.let { serverAvatar(it) } ?: AvatarSpec.Logo
        else -> SysChat.of(place.chatId)?.let { sysAvatarOf(it) } ?: AvatarSpec.Logo
    }
    return VideoOwner(place.chatId, place.chatTitle, av)
}
