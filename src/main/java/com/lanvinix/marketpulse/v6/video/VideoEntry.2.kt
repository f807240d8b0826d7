package com.lanvinix.marketpulse.v6.video

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.ChatFocus
import kotlinx.coroutines.delay

/** میزبانِ درخواست‌های باز کردن ویدیو: لینک، انتظار برای لیست و انتظار برای ویدیوی تازه‌تر. */
@Composable
fun VideoEntryHost(vm: AppViewModel) {
    val link = VideoEntry.link
    LaunchedEffect(link) {
        val req = link ?: return@LaunchedEffect
        // Cleared before opening so each request is handled once.
        VideoEntry.link = null
        // اگر ویدیو باز نشد، خودِ گفتگو روی همان بخش باز می‌شود.
        if (!VideoEntry.open(vm, req.chatId, req.part)) {
            ChatFocus.open(req.chatId, req.part)
        }
    }

    val w = VideoEntry.waiting
    LaunchedEffect(w) {
        if (w != null) {
            VideoEntry.awaitList(vm, w)
        }
    }

    val f = VideoEntry.fresh
    LaunchedEffect(f) {
        if (f != null) {
            VideoEntry.awaitNewer(vm, f)
        }
    }
}

/** پس از کمی تماشا، ویدیوهای گفتگو تا این ویدیو دیده‌شده علامت می‌خورند؛ با رفتن از صفحه نشست تمام می‌شود. */
@Composable
fun WatchSeen(vm: AppViewModel, video: VideoItem, place: VideoPlace?) {
    val ctx = LocalContext.current
    val chat = place?.chatId
    LaunchedEffect(video.id, chat) {
        if (chat == null || !VideoEntry.isVideoChat(chat)) return@LaunchedEffect
        // Relaunching on a new video or chat cancels this wait, so only a video kept on screen for
        // 1.2 seconds is marked seen.
        delay(1200L)
        VideoEntry.markSeenUpTo(ctx, vm, chat, video)
    }
    // Keyed on Unit, so the session ends only when this leaves the screen, not when the video
    // changes.
    DisposableEffect(Unit) {
        onDispose { VideoEntry.endSession() }
    }
}
