package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.videoDoneKey
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.channel.ChatFocus
import com.lanvinix.marketpulse.v6.chats.SysChat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * Entry point for opening the video player from the video chats (VIP and daily).
 */
object VideoEntry {

    sealed class Decision {
        class Play(val video: VideoItem) : Decision()
        data object Wait : Decision()
        data object Channel : Decision()
        data object Missing : Decision()
    }

    private const val WAIT_MS = 12_000L      // how long an open waits for the list to settle
    private const val ONE_SHOT_MS = 30_000L  // lifetime of the notified / auto-nav one-shots
    private const val MISSING_GAP_MS = 5_000L
    private const val REFRESH_GAP_MS = 60_000L
    private const val POST_PREFIX = "video_"

    private var lastForcedAt = 0L

    internal class Waiting(val chatId: String, val sys: SysChat, val target: String?, val opened: Boolean, val at: Long)

    /** Set after playing the newest video, so a newer one landing shortly after
     * can replace it once. */
    internal class Fresh(val sys: SysChat, val videoId: String, val publishedAt: Long, val at: Long)
    private const val CORRECT_MS = 5_000L   // window for switching to a newer video after playing the newest

    /** Chat the current player session was opened from. */
    internal var placeChat: String? = null
        private set

    /** The in-flight open that waits for the video list to settle; null otherwise. */
    internal var waiting: Waiting? by mutableStateOf(null)
    /** Racing-freshest window; null outside the window. */
    internal var fresh: Fresh? by mutableStateOf(null)

    /** Bumps whenever videos get newly marked seen. */
    var seenTick by mutableIntStateOf(0)
        private set

    /** A pending link request from the player for a video chat. */
    internal class LinkReq(val chatId: String, val part: String?)
    internal var link: LinkReq? by mutableStateOf(null)

    fun requestLink(chatId: String, part: String?): Boolean {
        if (!isVideoChat(chatId)) return false
        link = LinkReq(chatId, part)
        return true
    }

    fun isVideoChat(chatId: String): Boolean = chatId == SysChat.VipVideos.id || chatId == SysChat.Daily.id

    /** Open the player in `chatId` and return true, or false if `chatId` isn't a
     * video channel, there is no navigation, or `vm.welcomeVoiceLocks` blocks it. */
    fun open(
        vm: AppViewModel,
        chatId: String,
        focus: String? = null,
        nav: NavState? = NavBus.nav,
    ): Boolean {
        val sys = SysChat.of(chatId)
        if (sys == null || !isVideoChat(sys.id)) return false
        val navs = nav ?: return false
        if (vm.welcomeVoiceLocks) return false
        val target = targetOf(focus)

        vm.pickVideoSection(sectionOf(sys))
        vm.consumeVideosRequest()

        var d = decide(vm, sys, target)
        // A missing target may just not be loaded yet: force a load and decide again.
        if (d == Decision.Missing && refresh(vm, MISSING_GAP_MS)) d = decide(vm, sys, target)
        when (d) {
            is Decision.Play -> {
                play(vm, sys, d.video, newest = target == null)
                // Rate-limited to once a minute, so a newer video can still arrive inside the
                // fresh window.
                refresh(vm, REFRESH_GAP_MS)
            }
            Decision.Channel, Decision.Missing -> {
                // Nothing to play: focus the target in the chat, or just open the chat.
                if (target != null) ChatFocus.open(chatId, "$POST_PREFIX$target") else navs.push(Route.Chat(chatId, focus))
            }
            Decision.Wait -> {
                // Skips starting a second load while one is already running.
                if (!vm.videosLoading) vm.loadVideos()
                // Checked before the push below, so it is true only when this open adds the chat
                // to the stack. awaitList pops that page before playing only in that case.
                val opened = navs.stack.none { it.key == Route.Chat(chatId).key }
                // With a target, the page opens on "@latest" and the target stays in Waiting,
                // where awaitList plays or focuses it once the list settles.
                navs.push(Route.Chat(chatId, if (target != null) "@latest" else focus))
                waiting = Waiting(chatId, sys, target, opened, SystemClock.elapsedRealtime())
            }
        }
        return true
    }

    /** Opening from the tab: a still-fresh notified video becomes the focus.
     * Returns false when an auto-nav has just performed the open. */
    fun openFromTab(vm: AppViewModel, nav: NavState, chatId: String, focus: String?): Boolean {
        // Taken before the auto-nav check, so a notified id is used up even when this call returns
        // false.
        val oneShot = takeNotified()
        if (takeAutoNav()) return false
        val destination = if (oneShot != null) "$POST_PREFIX$oneShot" else focus
        return open(vm, chatId, destination, nav)
    }

    // One-shot video id from a notification, valid for ONE_SHOT_MS.
    private var notified: String? = null
    private var notifiedAt = 0L

    // Set when an automatic navigation already performed the open.
    private var autoNavAt = 0L

    fun setNotifiedVideo(id: String?) { notified = id?.takeIf { it.isNotBlank() }; notifiedAt = SystemClock.elapsedRealtime() }

    private fun takeNotified(): String? {
        val fresh = SystemClock.elapsedRealtime()
        // The id is dropped on every take, whether or not it was still within ONE_SHOT_MS.
        val r = notified?.takeIf { fresh - notifiedAt < ONE_SHOT_MS }
        notified = null
        return r
    }

    fun markAutoNav() { autoNavAt = SystemClock.elapsedRealtime() }

    private fun takeAutoNav(): Boolean {
        // 0 means unset or already taken. It is reset on every take, so one mark suppresses at
        // most one open.
        val was = autoNavAt != 0L && SystemClock.elapsedRealtime() - autoNavAt < ONE_SHOT_MS
        autoNavAt = 0L
        return was
    }

    /** The opening decision for one VM snapshot: play the target (or the newest
     * video without a target), wait while the list may still change, or fall back
     * to the channel. */
    internal fun decide(vm: AppViewModel, sys: SysChat, target: String?): Decision {
        val isVip = sys == SysChat.VipVideos
        // Before the list has loaded, VIP falls back to needsSubscription, while daily counts as
        // unlocked until loaded data says otherwise.
        val locked = if (isVip) (if (vm.videosLoaded) vm.videosVipLocked else vm.needsSubscription) else (vm.videosLoaded && vm.videosDailyLocked)
        // Locked tier: wait while loading, otherwise show the channel.
        if (locked) return if (vm.videosLoading) Decision.Wait else Decision.Channel
        val loaded = vm.videosLoaded && !vm.videosLoading
        val list = ordered(vm, isVip)
        if (target != null) {
            return list.firstOrNull { it.id == target }?.let { Decision.Play(it) }
                ?: if (loaded) Decision.Missing else Decision.Wait
        }
        return list.lastOrNull()?.let { Decision.Play(it) } ?: if (loaded) Decision.Channel else Decision.Wait
    }

    /**
     * The videos of one tier, oldest first. VIP also takes the feed's videos that
     * have a URL and aren't in the VIP list yet; daily uses only its own list.
     * On equal publishedAt the later-listed video comes first.
     */
    internal fun ordered(vm: AppViewModel, vip: Boolean): List<VideoItem> {
        val own = if (vip) vm.videosVip else vm.videosDaily
        val fromFeed = if (!vip) emptyList()
        else (vm.feed?.videos ?: emptyList()).filter { it.videoUrl.isNotBlank() && own.none { o -> o.id == it.id } }.map { it.toVideoItem() }
        return (own + fromFeed).withIndex()
            .sortedWith(compareBy({ it.value.publishedAt }, { -it.index }))
            .map { it.value }
    }

    /** null | blank | "@latest" => newest; "video_<id>" or a bare id => that videoId. */
    private fun targetOf(focus: String?): String? {
        val id = focus?.takeIf { it.isNotBlank() && it != "@latest" }
        if (id == null) return null
        // Example: "video_42" gives "42". A bare "video_" gives null and falls back to the newest.
        return if (id.startsWith(POST_PREFIX)) id.removePrefix(POST_PREFIX).takeIf { it.isNotBlank() } else id
    }

    private fun sectionOf(sys: SysChat) =
        if (sys == SysChat.VipVideos) AppViewModel.VideoSection.Vip else AppViewModel.VideoSection.Daily

    /** Trigger a (possibly forced) load and report whether we're now waiting on it. */
    private fun refresh(vm: AppViewModel, minGapMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // lastForcedAt is shared by both gaps: a forced load within the last 5 s suppresses a
        // missing-target retry, and one within 60 s suppresses the post-play refresh.
        if (lastForcedAt == 0L || now - lastForcedAt >= minGapMs) {
            lastForcedAt = now
            vm.loadVideos(force = true)
        }
        // Reports loading even when no load was forced here, so a load already running still
        // counts as worth waiting for.
        return vm.videosLoading
    }

    /** Play `v` and remember the chat it was opened from. */
    private fun play(vm: AppViewModel, sys: SysChat, v: VideoItem, newest: Boolean) {
        placeChat = sys.id
        // Only a newest-video play opens the switch window; a targeted play closes any open one.
        fresh = if (newest) Fresh(sys, v.id, v.publishedAt, SystemClock.elapsedRealtime()) else null
        vm.openVideo(v)
    }

    /** Clear the player session state. */
    internal fun endSession() {
        placeChat = null
        fresh = null
    }

    /** Persist the seen marks and bump [seenTick] once (only if anything
     * actually changed). */
    fun markSeen(ctx: Context, videos: Iterable<VideoItem>) {
        var changed = false
        for (v in videos) {
            val key = videoDoneKey(v.id)
            if (!SeenStore.isSeen(ctx, key)) { SeenStore.markSeen(ctx, key); changed = true }
        }
        // Incremented once per call however many videos were newly marked.
        if (changed) seenTick++
    }

    /** Seen-mark `v` and everything older in its list. */
    internal fun markSeenUpTo(ctx: Context, vm: AppViewModel, chatId: String, v: VideoItem) {
        // Without a usable publishedAt, older videos can't be ordered, so only v itself is marked.
        val older = if (v.publishedAt <= 0L) emptyList()
        else ordered(vm, vip = chatId == SysChat.VipVideos.id).filter { it.publishedAt <= v.publishedAt }
        markSeen(ctx, older + v)
    }

    /** Waits up to WAIT_MS for the list to settle, then plays or focuses the
     * target if the chat is still on top and nothing is playing. */
    internal suspend fun awaitList(vm: AppViewModel, w: Waiting) {
        // The window counts from w.at, not from this call. Example: at=1000 and now=4000 leave
        // 12000-3000 = 9000 ms. A spent window skips the wait and leaves ready null.
        val withinWindow = WAIT_MS - (SystemClock.elapsedRealtime() - w.at)
        val ready = if (withinWindow <= 0L) null else withTimeoutOrNull(withinWindow) {
            snapshotFlow { decide(vm, w.sys, w.target) }.first { it != Decision.Wait }
        }
        // The page left (or was replaced) while we waited: nothing to present.
        if (waiting != w) return
        waiting = null
        val navs = NavBus.nav ?: return
        // Present only if this chat is still on top and nothing started playing meanwhile.
        if (navs.top?.key != Route.Chat(w.chatId).key || vm.playingVideo != null) return
        when (ready) {
            is Decision.Play -> {
                if (w.opened) navs.pop()
                play(vm, w.sys, ready.video, newest = w.target == null)
            }
            Decision.Missing -> w.target?.let { ChatFocus.open(w.chatId, "$POST_PREFIX$it") }
            Decision.Channel, Decision.Wait, null -> Unit // already on the channel page with its own state
        }
    }

    /** If a newer video of the same tier lands within CORRECT_MS of playing the
     * newest one, switch to it once. */
    internal suspend fun awaitNewer(vm: AppViewModel, f: Fresh) {
        // Example: playing started at 10000 and now is 12000, which leaves 3000 ms to watch for a
        // newer video.
        val window = CORRECT_MS - (SystemClock.elapsedRealtime() - f.at)
        val newest = if (window <= 0L) null else withTimeoutOrNull(window) {
            snapshotFlow { ordered(vm, vip = f.sys == SysChat.VipVideos).lastOrNull() }
                .first { it != null && it.id != f.videoId && it.publishedAt > f.publishedAt }
        }
        // One-shot: whatever happens next, this window is spent.
        if (fresh != f) return
        fresh = null
        newest ?: return
        // Only switch while the opened video is still shown and still trying to play;
        // a paused or finished video stays put.
        if (vm.playingVideo?.id != f.videoId) return
        if (VideoEngine.videoId == f.videoId && (!VideoEngine.wantPlay || VideoEngine.ended)) return
        play(vm, f.sys, newest, newest = false)
    }
}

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
