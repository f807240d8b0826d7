/*
 * Shows the playing video either in the page or full screen, and ties its on-screen state to the
 * shared VideoEngine. The composable below reads the current item from the view model and opens
 * the engine at the saved resume point. It polls the engine into a PlaybackClock and writes
 * positions back through VideoResume on pause, seek, stop, switch and close. Lifecycle,
 * media-session, picture-in-picture, orientation, system-bar, keep-screen-on and screenshot
 * effects are keyed on the video id or on the flags they follow. Gesture lambdas change local
 * Compose state that the layout reads, and the private helpers at the end work on state holders
 * passed to them.
 */
package com.lanvinix.marketpulse.ui.screens

import android.content.res.Configuration
import android.graphics.Rect
import android.util.Rational
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.StatusBarOver
import com.lanvinix.marketpulse.v6.SystemBars
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.chats.SecureWhile
import com.lanvinix.marketpulse.v6.docs.LocalProtectedFiles
import com.lanvinix.marketpulse.v6.safeTopInset
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.video.ChromeAction
import com.lanvinix.marketpulse.v6.video.ChromeModel
import com.lanvinix.marketpulse.v6.video.FailedPanel
import com.lanvinix.marketpulse.v6.video.FastPill
import com.lanvinix.marketpulse.v6.video.LoadingSpinner
import com.lanvinix.marketpulse.v6.video.MoreVideosPanel
import com.lanvinix.marketpulse.v6.video.PlaybackClock
import com.lanvinix.marketpulse.v6.video.PlayerChrome
import com.lanvinix.marketpulse.v6.video.SeekRipple
import com.lanvinix.marketpulse.v6.video.SpeedSheet
import com.lanvinix.marketpulse.v6.video.VideoEdit
import com.lanvinix.marketpulse.v6.video.VideoEngine
import com.lanvinix.marketpulse.v6.video.VideoIcons
import com.lanvinix.marketpulse.v6.video.VideoMenuItem
import com.lanvinix.marketpulse.v6.video.VideoMoreMenu
import com.lanvinix.marketpulse.v6.video.VideoNowPlaying
import com.lanvinix.marketpulse.v6.video.VideoPip
import com.lanvinix.marketpulse.v6.video.VideoPoster
import com.lanvinix.marketpulse.v6.video.VideoResume
import com.lanvinix.marketpulse.v6.video.WatchAction
import com.lanvinix.marketpulse.v6.video.WatchPage
import com.lanvinix.marketpulse.v6.video.WatchSeen
import com.lanvinix.marketpulse.v6.video.YtIcons
import com.lanvinix.marketpulse.v6.video.ZoomPill
import com.lanvinix.marketpulse.v6.video.isProtectedVideo
import com.lanvinix.marketpulse.v6.video.rememberVideoOrientation
import com.lanvinix.marketpulse.v6.video.rememberVideoPip
import com.lanvinix.marketpulse.v6.video.showVideoInChat
import com.lanvinix.marketpulse.v6.video.freshVideo
import com.lanvinix.marketpulse.v6.video.speedText
import com.lanvinix.marketpulse.v6.video.videoCaptionOf
import com.lanvinix.marketpulse.v6.video.videoGestures
import com.lanvinix.marketpulse.v6.video.videoListOf
import com.lanvinix.marketpulse.v6.video.videoOwnerOf
import com.lanvinix.marketpulse.v6.video.videoPlace
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.v6.video.VideoOrientationState
import com.lanvinix.marketpulse.v6.video.VideoPipState
import com.lanvinix.marketpulse.v6.video.VideoPlace
import com.lanvinix.marketpulse.v6.video.tapSide
import kotlinx.coroutines.CoroutineScope

/** Window in which a second tap makes it a double-tap instead of a reveal. */
private const val DOUBLE_TAP_MS = 300L

/**
 * Most remembered state here is keyed on video.id, so opening another item resets resume data,
 * clock, zoom and the PiP rect. The controls and menu flags have no key and carry over from one
 * video to the next.
 */
@Composable
fun VideoPlayerOverlay(vm: AppViewModel) {
    // With no playing video nothing is composed, and any effects left from an earlier composition
    // are disposed.
    val video = vm.playingVideo ?: return
    val ctx = LocalContext.current
    // May be null when the context chain holds no Activity, which is why every window and PiP-mode
    // access below uses a safe call.
    val activity = ctx.findActivity()
    val window = activity?.window
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // ── Resume position, read once per video ───────────────────────────
    val startAt = remember(video.id) { VideoResume.get(ctx, video.id, video.playableUrl) }
    // Taken once per video and passed to every save.
    val epoch = remember(video.id) { VideoResume.epoch }
    // Pre-seeded so playback never opens on zero.
    val clock = remember(video.id) { PlaybackClock().apply { position = startAt } }

    // The guard stops a position that belongs to another video from being written under this id
    // once the engine has moved on. The epoch taken when this video opened goes with every save.
    fun savePosition(force: Boolean) {
        if (VideoEngine.videoId != video.id) return
        VideoResume.update(ctx, video.id, video.playableUrl, VideoEngine.position(), VideoEngine.durationMs, force, epoch)
    }

    // ── Start the engine ───────────────────────────────────────────────
    DisposableEffect(video.id, video.playableUrl) {
        // Keyed on both id and URL, so a new playable URL for the same id reopens the engine. Each
        // open starts at the resume point read above.
        VideoEngine.open(ctx, video.id, video.playableUrl, video.needsAuthHeader, startAt)
        // On leaving, the position is force-saved and the engine closed, except during a
        // configuration change such as a rotation, when this effect is built again.
        PlaybackSaveDisposable(activity, video, ctx, epoch)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // On ON_STOP the engine is paused and the position force-saved. While the activity is in
    // picture-in-picture, a stop leaves playback running.
    DisposableEffect(lifecycleOwner, video.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activity?.isInPictureInPictureMode != true) {
                VideoEngine.pause()
                savePosition(force = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops an observer bound to an old video from pausing or
        // saving after a switch.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Polls the engine for the playhead, the buffered extent and the cache state.
    LaunchedEffect(video.id) {
        // Runs until the effect is cancelled by a new video.id or by leaving composition. Each
        // pass refreshes the clock and sleeps 200 ms while running and 500 ms otherwise.
        while (true) {
            // Not while scrubbing — the thumb shows the edit.
            if (clock.scrub == null) clock.position = VideoEngine.position()
            val progress = VideoEngine.cacheProgress()
            // When the cache reports a known total size, the bar shows the larger of the played
            // fraction and the cached fraction, so it never trails the playhead. Example: 30 000
            // of 60 000 ms played gives 0.5 and a cache fraction of 0.4 gives 0.4, so 0.5 is
            // shown. Without cache progress, a bufferedPercent of 75 gives 0.75.
            clock.buffered = if (progress != null && progress.totalBytes > 0L) {
                max(
                    if (VideoEngine.durationMs > 0) clock.position.toFloat() / VideoEngine.durationMs else 0f,
                    progress.bufferedFraction(),
                ).coerceIn(0f, 1f)
            } else {
                VideoEngine.bufferedPercent / 100f
            }
            // Both flags read false when the engine reports no cache progress.
            clock.waiting = progress != null && progress.waiting
            clock.offline = progress != null && progress.offline
            if (VideoEngine.running) {
                // An unforced save runs on each tick while playing. Pause, seek, stop, switch and
                // close pass force = true instead.
                savePosition(force = false)
            }
            delay(if (VideoEngine.running) 200L else 500L)
        }
    }

    // A finished video saves no stray position — next open starts it from the top.
    val ended = VideoEngine.ended
    // Keyed on ended, so it runs again whenever the engine's ended flag changes. It clears resume
    // data only when that flag belongs to this video.
    LaunchedEffect(video.id, ended) {
        if (ended && VideoEngine.videoId == video.id) VideoResume.finish(ctx, video.id)
    }

    // Each derived value is remembered per video and recomputes when the view-model state read
    // inside it changes, without recomposing on unrelated changes.
    val place by remember(video.id) { derivedStateOf { videoPlace(vm, video) } }
    val protectedVideo = isProtectedVideo(video, place)
    val list by remember(video.id) { derivedStateOf { videoListOf(vm, video, place) } }
    val shown by remember(video.id) { derivedStateOf { freshVideo(vm, video, place) } }
    val caption by remember(video.id) { derivedStateOf { videoCaptionOf(shown, place) } }
    val owner by remember(video.id) { derivedStateOf { videoOwnerOf(video, place) } }
    WatchSeen(vm, video, place)

    // ── The neighbours the arrows step through ─────────────────────────
    val prev = list?.previous(video.id)
    val next = list?.next(video.id)

    // Holds the media session opened by the effect below. Until that effect runs, and after it is
    // disposed, the reference is null and publish does nothing.
    val nowPlaying = remember(video.id) { AtomicReference<VideoNowPlaying?>(null) }

    fun publish() {
        nowPlaying.get()?.update(ctx, video)
    }

    // Pausing also force-saves, so the stored position is exact whenever playback stops by hand.
    val pause: () -> Unit = {
        VideoEngine.pause()
        savePosition(force = true)
        publish()
    }
    val play: () -> Unit = {
        VideoEngine.play()
        publish()
    }
    // Checks run in a fixed order: a failed engine is retried, an ended one is rewound to zero and
    // played, and only then does the wanted state flip between pause and play.
    val togglePlay: () -> Unit = {
        if (VideoEngine.failed) {
            VideoEngine.retry()
        } else if (VideoEngine.ended) {
            VideoEngine.seekTo(0)
            VideoEngine.play()
        } else if (VideoEngine.wantPlay) {
            pause()
        } else {
            play()
        }
        publish()
    }
    // The clock is set at once from the engine rather than waiting up to 500 ms for the next poll,
    // so the thumb does not jump back.
    val seekTo: (Int) -> Unit = { ms ->
        VideoEngine.seekTo(ms)
        clock.position = VideoEngine.position()
        savePosition(force = true)
    }
    // No clamping happens here. At 4 000 ms, a delta of −10 000 passes −6 000 to seekTo.
    val seekBy: (Int) -> Unit = { delta -> seekTo(VideoEngine.position() + delta) }
    val close: () -> Unit = {
        savePosition(force = true)
        vm.closeVideo()
    }
    // The media session is built once per video, so its callbacks go through these holders. They
    // always reach the lambdas of the latest recomposition, which capture current state.
    val currentPlay by rememberUpdatedState(play)
    val currentPause by rememberUpdatedState(pause)
    val currentSeekTo by rememberUpdatedState(seekTo)
    val currentClose by rememberUpdatedState(close)
    val currentPublish by rememberUpdatedState<() -> Unit>({ publish() })

    // ── Media session for this video ───────────────────────────────────
    DisposableEffect(video.id) {
        // The session gets protectedVideo and place as they were when it opened. This effect is
        // keyed only on video.id, so later changes to those two are not passed on.
        val session = VideoNowPlaying.open(
            ctx, video, protectedVideo, place,
            { currentPlay() }, { currentPause() }, { ms: Int -> currentSeekTo(ms) }, { currentClose() },
        )
        nowPlaying.set(session)
        // Publishes once right after the reference is set, so the session starts with the current
        // state.
        currentPublish()
        onDispose {
            // Clearing the reference before closing means a publish that races with disposal finds
            // null instead of a closed session.
            nowPlaying.set(null)
            session.close()
        }
    }

    val videoWidth = VideoEngine.videoWidth
    val videoHeight = VideoEngine.videoHeight
    // No picture, no ratio — the PiP window needs one.
    val aspect = remember(videoWidth, videoHeight) {
        // A 1920×1080 picture gives Rational(1920, 1080). While the engine reports no size, the
        // ratio is null.
        if (videoWidth > 0 && videoHeight > 0) Rational(videoWidth, videoHeight) else null
    }

    // ── The frame's place on screen, for the PiP source rect ──────────
    var frameInWindow by remember(video.id) { mutableStateOf<Rect?>(null) }
    // PiP actions pass a millisecond delta. Zero means play/pause, and any other value seeks by
    // that amount.
    val pip = rememberVideoPip(
        video.id,
        VideoEngine.running && !VideoEngine.failed,
        aspect,
        frameInWindow,
        { delta: Int -> if (delta == 0) togglePlay() else seekBy(delta) },
        { currentClose() },
    )
    val inPip = pip.inPip

    // Remembered with no key, so platform PiP support is checked once for this composition.
    val pipCap = remember { VideoPip.supported(ctx) }

    // ── Orientation ────────────────────────────────────────────────────
    val orient = rememberVideoOrientation(activity, inPip)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Full screen for a vertical video, which does not need a rotation.
    var fullscreen by remember(video.id) { mutableStateOf(false) }
    // Only a picture strictly taller than it is wide counts as vertical. Square pictures and an
    // unknown size (0×0) go the rotation route.
    val vertical = videoWidth > 0 && videoHeight > videoWidth
    val immersive = inPip || landscape || fullscreen
    // A vertical video flips the in-app full-screen flag, while any other picture asks the
    // orientation helper to rotate.
    val toggleFullscreen: () -> Unit = {
        if (vertical) fullscreen = !fullscreen else orient.toggle(landscape)
    }

    // Runs again on each change of immersive, so the system bars follow entering and leaving full
    // screen and PiP.
    LaunchedEffect(immersive) {
        if (immersive) SystemBars.applyFullscreenVideo(window) else SystemBars.applyAppDefault(window)
    }
    StatusBarOver(true, visible = true)
    // Keyed on Unit, so the app's default bars come back only when the player leaves composition.
    DisposableEffect(Unit) {
        onDispose { SystemBars.applyAppDefault(window) }
    }
    // Keeps the screen on while the engine wants to play.
    val wantPlay = VideoEngine.wantPlay
    // Each effect instance clears the flag only if it added it. When wantPlay turns false, the old
    // instance's dispose removes the flag and the new one adds nothing.
    DisposableEffect(wantPlay) {
        if (wantPlay && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            if (wantPlay) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── Screenshot guard for protected videos ──────────────────────────
    // A channel the user can post in is theirs, so its videos stay open to capture.
    val channel = place?.chatId
        ?.takeIf { it.startsWith("ch:") }
        ?.let { ChannelStore.channel(it.removePrefix("ch:")) }
    // A protected video is screen-guarded unless it sits in a channel the user can post in. Chats
    // whose id lacks the "ch:" prefix give a null channel, so protection applies there.
    val secure = protectedVideo && (channel == null || !channel.canPost)
    SecureWhile(secure)
    // Runs after every successful composition, so the engine's audio protection always follows the
    // current secure value.
    SideEffect { VideoEngine.protectAudio = secure }

    var controlsVisible by remember { mutableStateOf(true) }
    // Bumped on every interaction, so the auto-hide timer starts over.
    var interactions by remember { mutableIntStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    var speedOpen by remember { mutableStateOf(false) }
    var moreOpen by remember { mutableStateOf(false) }
    val running = VideoEngine.running
    val scrubbing by remember(clock) { derivedStateOf { clock.scrub != null } }
    // Stopped or paused playback always brings the controls back.
    LaunchedEffect(running) {
        if (!running) controlsVisible = true
    }
    // The effect restarts whenever any key changes, so each bump of interactions restarts the 3 s
    // countdown. It hides nothing while paused, already hidden, scrubbing or with any sheet open.
    // Example: a tap at t hides the controls at t+3 s unless another interaction comes first.
    LaunchedEffect(running, scrubbing, controlsVisible, interactions, menuOpen, speedOpen, moreOpen) {
        if (!running || !controlsVisible || scrubbing || menuOpen || speedOpen || moreOpen) return@LaunchedEffect
        delay(3000L)
        controlsVisible = false
    }
    // Entering PiP closes every menu and sheet, since none of them is drawn in the small window.
    LaunchedEffect(inPip) {
        if (inPip) {
            menuOpen = false
            speedOpen = false
            moreOpen = false
        }
    }

    // Starts from the engine's current count, so rejections from before this screen opened raise
    // no toast. Only a later change to the count does.
    var seenRejects by remember { mutableIntStateOf(VideoEngine.speedRejects) }
    val rejects = VideoEngine.speedRejects
    LaunchedEffect(rejects) {
        if (rejects != seenRejects) {
            seenRejects = rejects
            vm.showToast(
                L.t(
                    "\u0627\u06cc\u0646 \u0633\u0631\u0639\u062a \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.",
                    "This speed is not supported on this phone.",
                ),
                false,
            )
        }
    }

    // frameW is the video box width in pixels and decides which half a tap falls in.
    var frameW by remember { mutableIntStateOf(0) }
    val memory = remember { TapMemory() }
    var rippleSide by remember { mutableIntStateOf(0) }
    var rippleSecs by remember { mutableIntStateOf(0) }
    var rippleTick by remember { mutableIntStateOf(0) }
    // The ring fades a moment after the last double-tap.
    LaunchedEffect(rippleTick) {
        // The starting value of 0 is skipped. Each double-tap bumps the tick, which cancels the
        // pending clear and restarts the 800 ms timer.
        if (rippleTick == 0) return@LaunchedEffect
        delay(800L)
        rippleSide = 0
        rippleSecs = 0
    }
    // Only showing the controls counts as an interaction, which starts the auto-hide timer fresh.
    val toggleControls: () -> Unit = {
        controlsVisible = !controlsVisible
        if (controlsVisible) interactions++
    }
    // A single tap waits out the double-tap window before it toggles the controls.
    val onTap: (Offset) -> Unit = { offset ->
        val side = if (offset.x < frameW / 2f) -1 else 1
        val now = System.currentTimeMillis()
        if (now - memory.lastAt < DOUBLE_TAP_MS) {
            // A tap within 300 ms of the previous one is a double-tap. The pending single-tap
            // toggle is cancelled and playback jumps 10 s back on the left half or 10 s forward on
            // the right.
            memory.pending?.cancel()
            memory.pending = null
            seekBy(side * 10_000)
            // lastAt is updated on every tap, so quick repeats on the same side keep adding up:
            // 10, 20, 30 s. Tapping the other side restarts the count at 10.
            rippleSecs = if (rippleSide == side) rippleSecs + 10 else 10
            rippleSide = side
            rippleTick++
            controlsVisible = false
        } else {
            // A lone tap schedules the toggle after the double-tap window. A second tap in time
            // cancels it.
            memory.pending = scope.launch {
                delay(DOUBLE_TAP_MS)
                toggleControls()
            }
        }
        memory.lastAt = now
    }
    // Fast playback starts only while the engine is running, but releasing always turns it off.
    val onHold: (Boolean) -> Unit = { held ->
        if (held) {
            if (VideoEngine.running) {
                VideoEngine.holdFast(true)
                controlsVisible = false
            }
        } else {
            VideoEngine.holdFast(false)
        }
    }

    // ── Pinch zoom ─────────────────────────────────────────────────────
    var zoom by remember(video.id, immersive) { mutableFloatStateOf(1f) }
    // Like zoom above, the pan is keyed on video.id and immersive, so a new video or a change of
    // mode resets the picture to 1x, centred.
    var panX by remember(video.id, immersive) { mutableFloatStateOf(0f) }
    var panY by remember(video.id, immersive) { mutableFloatStateOf(0f) }
    var videoBox by remember { mutableStateOf(IntSize.Zero) }
    // Zoom is clamped to 1–4x, and at about 1x the pan snaps back to centre. Pan is then held to
    // half the extra size: a 1000 px wide box at 2x gives maxX = 1000 × 1 / 2 = 500 px.
    val onTransform: (Float, Offset) -> Unit = { scale, pan ->
        val newZoom = (zoom * scale).coerceIn(1f, 4f)
        if (newZoom > 1.01f) {
            panX += pan.x
            panY += pan.y
        } else {
            panX = 0f
            panY = 0f
        }
        zoom = newZoom
        // The picture may not be panned past its own edges.
        val maxX = (videoBox.width * (zoom - 1f) / 2f).coerceAtLeast(0f)
        val maxY = (videoBox.height * (zoom - 1f) / 2f).coerceAtLeast(0f)
        panX = panX.coerceIn(-maxX, maxX)
        panY = panY.coerceIn(-maxY, maxY)
        interactions++
    }
    // Minimize into PiP where it can, else close.
    val leave: () -> Unit = {
        if (!pipCap || !VideoPip.allowed(ctx) || !pip.enterNow()) {
            // Thanks to short-circuiting, enterNow is tried only when PiP is supported and
            // allowed. The player closes if either check fails or entering fails.
            vm.closeVideo()
        }
    }

    // ── Drag down to leave ─────────────────────────────────────────────
    var dragY by remember { mutableFloatStateOf(0f) }
    // At a density of 3 this is 240 px.
    val dragLimit = with(density) { 80.dp.toPx() }
    var dragJob by remember { mutableStateOf<Job?>(null) }
    // Dragging works only in page mode. A new drag cancels the spring-back animation, and the
    // offset never goes above the rest position (below zero).
    val onDrag: (Float) -> Unit = { dy ->
        if (!immersive) {
            dragJob?.cancel()
            dragY = (dragY + dy).coerceAtLeast(0f)
        }
    }
    // In immersive mode, a downward fling leaves full screen: a vertical video drops its flag and
    // any other picture rotates to portrait. In page mode, a drag past the limit leaves. In every
    // case the offset springs back to zero from where it stopped.
    val onDragEnd: (Float) -> Unit = { velocity ->
        if (immersive) {
            if (velocity > 0f) {
                if (vertical) fullscreen = false else orient.toPortrait()
            }
        } else if (dragY > dragLimit) {
            leave()
        }
        val from = dragY
        dragJob?.cancel()
        dragJob = scope.launch { animate(from, 0f) { value, _ -> dragY = value } }
    }
    // The current position is force-saved before the view model switches, because the engine is
    // about to be reopened for the other item.
    val openOther: (VideoItem) -> Unit = { other ->
        savePosition(force = true)
        vm.openVideo(other)
    }
    place?.link
    // Skips the support check that leave makes. The menus add this action only when pipCap is
    // true.
    val minimize: () -> Unit = {
        if (!VideoPip.allowed(ctx) || !pip.enterNow()) vm.closeVideo()
    }
    val canEdit = VideoEdit.canEdit(vm, video, place)
    // pause() runs first, so the edit opens with playback stopped and the position saved.
    val edit: () -> Unit = {
        pause()
        VideoEdit.open(vm, ctx, shown, place)
    }

    // ── The "More" menu ────────────────────────────────────────────────
    val menuItems = buildList {
        // Menu order is speed first, then edit when allowed, minimize when PiP is supported, and
        // show-in-chat when the video has a place.
        add(
            VideoMenuItem(
                YtIcons.speed,
                tr("\u0633\u0631\u0639\u062a \u067e\u062e\u0634", "Playback speed"),
                speedText(VideoEngine.speed),
                onClick = { speedOpen = true },
            )
        )
        if (canEdit) {
            add(VideoMenuItem(TgIcons.edit, tr("\u0648\u06cc\u0631\u0627\u06cc\u0634", "Edit"), null, onClick = edit))
        }
        if (pipCap) {
            add(
                VideoMenuItem(
                    VideoIcons.minimize,
                    tr("\u06a9\u0648\u0686\u06a9 \u06a9\u0631\u062f\u0646", "Minimize"),
                    null,
                    onClick = minimize,
                )
            )
        }
        // The player closes before navigating, so the chat is not covered by the overlay.
        place?.let { p ->
            add(
                VideoMenuItem(
                    VideoIcons.chat,
                    tr("\u0646\u0645\u0627\u06cc\u0634 \u062f\u0631 \u06af\u0641\u062a\u06af\u0648", "Show in chat"),
                    null,
                    onClick = {
                        vm.closeVideo()
                        showVideoInChat(p)
                    },
                )
            )
        }
    }

    // These actions feed the watch page under the video. The full-screen entry is labelled "Full
    // screen" for vertical pictures and "Landscape" for all others, matching what toggleFullscreen
    // does.
    val actions = buildList {
        add(
            WatchAction(
                YtIcons.speed,
                tr("\u0633\u0631\u0639\u062a", "Speed") + " " + speedText(VideoEngine.speed),
                onClick = { speedOpen = true },
            )
        )
        add(
            WatchAction(
                YtIcons.fullscreen,
                if (vertical) tr("\u062a\u0645\u0627\u0645\u200c\u0635\u0641\u062d\u0647", "Full screen")
                else tr("\u0627\u0641\u0642\u06cc", "Landscape"),
                onClick = toggleFullscreen,
            )
        )
        if (canEdit) {
            add(WatchAction(TgIcons.edit, tr("\u0648\u06cc\u0631\u0627\u06cc\u0634", "Edit"), onClick = edit))
        }
        if (pipCap) {
            add(
                WatchAction(
                    VideoIcons.minimize,
                    tr("\u06a9\u0648\u0686\u06a9 \u06a9\u0631\u062f\u0646", "Minimize"),
                    onClick = minimize,
                )
            )
        }
    }

    // Disabled in PiP. Otherwise back first leaves in-app full screen, then leaves landscape, and
    // only then closes the player.
    BackHandler(enabled = !inPip) {
        if (fullscreen) fullscreen = false
        else if (landscape) orient.toPortrait()
        else vm.closeVideo()
    }

    // A seek counts as slow once it has run for a moment.
    var slowSeek by remember(video.id) { mutableStateOf(false) }
    val seeking = VideoEngine.seeking
    // Each change of seeking resets the flag and cancels the old timer. A seek that ends within
    // 400 ms never turns the flag on and so never shows the spinner.
    LaunchedEffect(seeking) {
        slowSeek = false
        if (seeking) {
            delay(400L)
            slowSeek = true
        }
    }
    val engineMine = VideoEngine.videoId == video.id
    // Under Kotlin precedence this reads as: not this video's engine, OR (not failed AND not ended
    // AND one of the stall causes). It is always true while the engine holds another video.
    // Example: wantPlay true with prepared false shows the spinner.
    val loading = !engineMine || !VideoEngine.failed && !VideoEngine.ended &&
        (VideoEngine.wantPlay && !VideoEngine.prepared ||
            VideoEngine.running && VideoEngine.stalled ||
            slowSeek || VideoEngine.resumeWaiting ||
            VideoEngine.wantPlay && clock.waiting)

    // The player chrome shows the speed as "1x" at normal speed, through speedShort.
    val chromeActions = buildList {
        add(
            ChromeAction(
                YtIcons.speed,
                tr("\u0633\u0631\u0639\u062a \u067e\u062e\u0634", "Playback speed"),
                speedShort(VideoEngine.speed),
                onClick = { speedOpen = true },
            )
        )
        if (pipCap) {
            add(
                ChromeAction(
                    VideoIcons.minimize,
                    tr("\u06a9\u0648\u0686\u06a9 \u06a9\u0631\u062f\u0646", "Minimize"),
                    onClick = minimize,
                )
            )
        }
    }
    // Zero when there is no list.
    val listSize = list?.items?.size ?: 0
    // The more-videos panel is drawn only in immersive mode, so leaving that mode closes it.
    LaunchedEffect(immersive) {
        if (!immersive) moreOpen = false
    }

    // Up next: the next video, else the first other one in the list.
    val upNext = next ?: list?.items?.firstOrNull { it.id != video.id }
    // Arguments are positional. Playing, ended and failed count only when the engine holds this
    // video. The speed badge appears only when the speed is more than 0.01 away from 1. The
    // more-videos action is given only when the list holds more than one item.
    val model = ChromeModel(
        shown.title,
        owner.title,
        VideoEngine.wantPlay && engineMine,
        loading,
        engineMine && VideoEngine.ended,
        engineMine && VideoEngine.failed,
        clock,
        VideoEngine.durationMs,
        VideoEngine.prepared,
        if (abs(VideoEngine.speed - 1f) > 0.01f) speedText(VideoEngine.speed) else null,
        prev != null,
        next != null,
        menuItems.isNotEmpty(),
        landscape || fullscreen,
        leave,
        {
            menuOpen = true
            // An open menu already holds off the auto-hide, and the bump restarts the countdown
            // once the menu closes.
            interactions++
        },
        { speedOpen = true },
        { if (prev != null) openOther(prev) },
        {
            togglePlay()
            interactions++
        },
        { if (next != null) openOther(next) },
        {
            toggleFullscreen()
            interactions++
        },
        {},
        { ms: Int -> clock.scrub = ms },
        { ms: Int ->
            seekTo(ms)
            // While dragging, scrub holds the thumb and the poll leaves the position alone.
            // Clearing scrub after the seek lets polling take over again from the new position.
            clock.scrub = null
            interactions++
        },
        chromeActions,
        if (listSize > 1) ({ moreOpen = true }) else null,
        upNext?.thumbnail,
    )

    val statusTop = safeTopInset()
    val cutout = WindowInsets.displayCutout
    // Uses the wider of the left and right cutouts, at least 24 dp, plus 20 dp. No cutout gives 44
    // dp, and a 32 dp cutout gives 52 dp.
    val sideInset = with(density) {
        max(cutout.getLeft(density, LayoutDirection.Ltr), cutout.getRight(density, LayoutDirection.Ltr)).toDp()
    }.coerceAtLeast(24.dp) + 20.dp
    // Falls back to 16:9 until the engine reports a picture size.
    val videoAspect = if (videoWidth > 0 && videoHeight > 0) videoWidth.toFloat() / videoHeight else 16f / 9f
    // The box ratio is clamped to 0.8–2. A 9:16 video (0.5625) gets a 0.8 box in page mode, and
    // the picture inside it keeps its own ratio.
    val boxAspect = videoAspect.coerceIn(0.8f, 2f)

    // Everything inside is laid out left to right whatever the locale, so the player's controls
    // keep their places in right-to-left languages.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // In PiP the overlay is lifted above its siblings so it fills the small window.
        Box(
            Modifier
                .zIndex(if (inPip) 10f else 0f)
                .fillMaxSize()
                .background(if (immersive) Color.Black else TgC.bg)
                // Swallows taps so they never reach the screen underneath.
                .pointerInput(Unit) { detectTapGestures { } }
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // In page mode the content follows the drag at 60%.
                        translationY = if (immersive) 0f else dragY * 0.6f
                        // Alpha falls with the drag but never below 0.65. With a 240 px limit, a
                        // 240 px drag gives 1 − 240/960 = 0.75, and 336 px or more gives 0.65.
                        alpha = if (!immersive) 1f - (dragY / (dragLimit * 4f)).coerceIn(0f, 0.35f) else 1f
                    }
            ) {
                if (!immersive) {
                    // A black strip the height of the status-bar inset sits above the video in
                    // page mode.
                    Box(Modifier.fillMaxWidth().height(statusTop).background(Color.Black))
                }
                // Immersive mode gives the video all the remaining height. Page mode sizes it from
                // the width and the clamped ratio.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .then(if (immersive) Modifier.weight(1f) else Modifier.aspectRatio(boxAspect))
                        .background(Color.Black)
                        .clipToBounds()
                        .onSizeChanged { frameW = it.width },
                    contentAlignment = Alignment.Center,
                ) {
                    // A new surface generation rebuilds the view.
                    key(VideoEngine.surfaceGen) {
                        // A new TextureView is built and bound to the engine once for each surface
                        // generation.
                        AndroidView(
                            factory = { ctx ->
                                val view = TextureView(ctx)
                                VideoEngine.bindView(view)
                                view
                            },
                            modifier = Modifier
                                .aspectRatio(videoAspect)
                                .onSizeChanged { videoBox = it }
                                .onGloballyPositioned { c ->
                                    if (!inPip && (activity == null || !activity.isInPictureInPictureMode)) {
                                        // Bounds are recorded only outside PiP. Once the window
                                        // shrinks, the last valid rect is kept for the PiP source.
                                        val bounds = c.boundsInWindow()
                                        val root = c.findRootCoordinates().size
                                        // Only a frame fully inside the window is a valid PiP source.
                                        if (bounds.width > 1f && bounds.height > 1f &&
                                            bounds.left >= 0f && bounds.top >= 0f &&
                                            bounds.right <= root.width + 1f &&
                                            bounds.bottom <= root.height + 1f
                                        ) {
                                            frameInWindow = Rect(
                                                bounds.left.roundToInt(),
                                                bounds.top.roundToInt(),
                                                bounds.right.roundToInt(),
                                                bounds.bottom.roundToInt(),
                                            )
                                        }
                                    }
                                }
                                .graphicsLayer {
                                    // Zoom and pan are ignored in PiP, so the small window always
                                    // shows the whole picture.
                                    scaleX = if (inPip) 1f else zoom
                                    scaleY = if (!inPip) zoom else 1f
                                    translationX = if (inPip) 0f else panX
                                    translationY = if (!inPip) panY else 0f
                                },
                        )
                    }
                    // The poster covers the view until the engine reports a first frame for this
                    // video.
                    if (!inPip && !VideoEngine.firstFrame && VideoEngine.videoId == video.id) {
                        VideoPoster(video.thumbnail)
                    }
                    if (!inPip) {
                        // This layer takes tap, hold, pinch and drag over the picture. The last
                        // argument tells the gestures whether the picture is zoomed.
                        Box(
                            Modifier
                                .fillMaxSize()
                                .videoGestures(video.id, onTap, onHold, onTransform, onDrag, onDragEnd, zoom > 1.01f)
                        )
                        // Shown only while a double-tap streak is live. The side is reset to 0 800
                        // ms after the last tap.
                        if (rippleSide != 0) {
                            SeekRipple(rippleSide, rippleSecs)
                        }
                        // The failure panel wins over the spinner, and its retry goes straight to
                        // the engine.
                        if (engineMine && VideoEngine.failed) {
                            FailedPanel({ VideoEngine.retry() })
                        } else if (loading) {
                            // The spinner adds a waiting-for-network line only when the cache
                            // reports being offline.
                            LoadingSpinner(
                                immersive,
                                if (clock.offline) L.t(
                                    "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u0634\u0628\u06a9\u0647\u2026",
                                    "Waiting for network\u2026",
                                ) else null,
                            )
                        }
                        // The chrome stays hidden during fast hold and while the seek ripple
                        // shows, even if controlsVisible is true.
                        val chromeShown = controlsVisible && !VideoEngine.fastHold && rippleSide == 0
                        PlayerChrome(
                            model,
                            chromeShown,
                            immersive,
                            if (immersive) Modifier.windowInsetsPadding(
                                WindowInsets.displayCutout.only(WindowInsetsSides.Vertical)
                            ) else Modifier,
                            sideInset,
                        )
                        if (VideoEngine.fastHold) {
                            FastPill(Modifier.align(Alignment.TopCenter).padding(top = 18.dp))
                        }
                        // The reset pill appears only when zoomed and the controls are showing. It
                        // puts zoom and pan back to rest in one step.
                        if (zoom > 1.01f && controlsVisible) {
                            ZoomPill(
                                zoom,
                                {
                                    zoom = 1f
                                    panX = 0f
                                    panY = 0f
                                },
                                Modifier.align(Alignment.TopCenter).padding(top = 58.dp),
                            )
                        }
                    }
                }
                // The watch page is composed only in page mode. It is told whether files are
                // protected, using the same secure flag as the screenshot guard.
                if (!immersive) {
                    CompositionLocalProvider(LocalProtectedFiles provides secure) {
                        WatchPage(vm, shown, owner, caption, list, actions, place?.let { p -> { vm.closeVideo(); showVideoInChat(p) } }, openOther, Modifier.weight(1f))
                    }
                }
            }
            // In page mode the menu's top offset sits below the status inset. In immersive mode
            // its side offset follows sideInset, with at least 10 dp.
            if (menuOpen && !inPip && menuItems.isNotEmpty()) {
                VideoMoreMenu(
                    menuItems,
                    if (immersive) 58.dp else statusTop + 50.dp,
                    { menuOpen = false },
                    if (immersive) (sideInset - 8.dp).coerceAtLeast(10.dp) else 10.dp,
                )
            }
            if (speedOpen && !inPip) {
                SpeedSheet(
                    VideoEngine.speed,
                    { s: Float ->
                        speedOpen = false
                        // The sheet closes before the speed change. A refused speed raises a
                        // toast, and the session is published either way.
                        if (!VideoEngine.changeSpeed(s)) {
                            vm.showToast(
                                L.t(
                                    "\u0627\u06cc\u0646 \u0633\u0631\u0639\u062a \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.",
                                    "This speed is not supported on this phone.",
                                ),
                                false,
                            )
                        }
                        publish()
                    },
                    { speedOpen = false },
                )
            }
            // Copied to a local val because list is a delegated property, which Kotlin cannot
            // smart-cast after a null check.
            val moreList = list
            if (moreOpen && !inPip && immersive && moreList != null) {
                MoreVideosPanel(
                    moreList,
                    video.id,
                    { v: VideoItem ->
                        moreOpen = false
                        // Picking the video that is already playing just closes the panel.
                        if (v.id != video.id) openOther(v)
                    },
                    { moreOpen = false },
                )
            }
        }
    }
}

/**
 * تشخیص ضربه روی تصویر: ضربه‌های پشت‌سرهم در یک سمت پرش ۱۰ ثانیه‌ای می‌دهند،
 * ضربه تکی کنترل‌ها را باز/بسته می‌کند.
 */
private fun onTap(
    memory: TapMemory,
    onSeekSigned: (signed: Int) -> Unit,
    onToggleOverlay: () -> Unit,
    scope: CoroutineScope,
    viewWidth: MutableIntState,
    lastTapSide: MutableIntState,
    seekAccumulated: MutableIntState,
    tapCount: MutableIntState,
    doubleTapPending: MutableState<Boolean>,
    o: Offset
) {
    // uptimeMillis is not affected by changes to the wall clock.
    val now = SystemClock.uptimeMillis()
    // تا وقتی ویدیو آماده نیست یا خطا دارد، سمتی در نظر گرفته نمی‌شود
    val side = if (VideoEngine.prepared && !VideoEngine.failed) {
        // While the engine is unprepared or failed, side is 0, so every tap goes to the plain
        // toggle branch.
        tapSide(o.x, viewWidth.intValue)
    } else {
        0
    }
    // With a streak active, every tap that has a side seeks at once, with no time check. Switching
    // sides resets the total before adding: a streak on 1 followed by a tap on −1 sets lastTapSide
    // to −1 and seekAccumulated to 10.
    if (lastTapSide.intValue != 0 && side != 0) {
        // فلش متوالی
        memory.pending?.cancel()
        if (side != lastTapSide.intValue) {
            lastTapSide.intValue = side
            seekAccumulated.intValue = 0
        }
        onSeekSigned(side * 10000) // +۱۰ث در جهت side
        seekAccumulated.intValue = seekAccumulated.intValue + 10
        tapCount.intValue = tapCount.intValue + 1
    } else if (side != 0 && side == memory.lastSide && now - memory.lastAt < DOUBLE_TAP_MS) {
        // دابل‌تپ سریع.
        memory.pending?.cancel()
        // lastAt is set to 0 so a third tap cannot match this branch again. From here on the
        // streak branch above handles taps, with the total starting at 10.
        memory.lastAt = 0L
        onSeekSigned(side * 10000)
        lastTapSide.intValue = side
        seekAccumulated.intValue = 10
        tapCount.intValue = tapCount.intValue + 1
        doubleTapPending.value = false
    } else {
        // A first tap records its time and side and cancels any older pending toggle. A tap with
        // no side toggles at once, and a tap with a side waits out the double-tap window.
        memory.lastAt = now
        memory.lastSide = side
        memory.pending?.cancel()
        if (side == 0) {
            onToggleOverlay()
        } else {
            // منتظر ضربه دوم می‌ماند؛ اگر نیامد کنترل‌ها باز/بسته می‌شوند
            memory.pending = scope.launch {
                delay(DOUBLE_TAP_MS)
                onToggleOverlay()
            }
        }
    }
}

/**
 * The offset is set, not added to. Negative drags are clamped to zero in portrait, and in
 * landscape the offset stays at zero.
 */
private fun onDrag(
    landscape: Boolean,
    dragJob: MutableState<Job?>,
    dragOffset: MutableFloatState,
    offset: Float
) {
    dragJob.value?.cancel()
    dragOffset.floatValue = if (!landscape) offset.coerceAtLeast(0.0f) else 0.0f
}

/**
 * Checks run in order: an active dragging flag is cleared by any drag longer than the threshold;
 * landscape rotates to portrait on a long downward drag; portrait leaves on a long downward drag;
 * portrait opens the panel on a long upward drag if it can, else rotates to landscape. Example:
 * threshold 100, drag −150 in portrait with canOpenPanel false calls toLandscape. The offset
 * always animates back to zero afterwards.
 */
private fun onDragEnd(
    threshold: Float,
    landscape: Boolean,
    orientation: VideoOrientationState,
    onSwipeDown: () -> Unit,
    canOpenPanel: Boolean,
    scope: CoroutineScope,
    dragging: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    dragJob: MutableState<Job?>,
    drag: Float
) {
    if (dragging.value) {
        if (abs(drag) > threshold) {
            dragging.value = false
        }
    } else if (landscape) {
        if (drag > threshold) {
            orientation.toPortrait()
        }
    } else if (drag > threshold) {
        onSwipeDown()
    } else if (drag < -threshold) {
        if (canOpenPanel) {
            dragging.value = true
        } else {
            orientation.toLandscape()
        }
    }
    // بازگرداندن نرم جابه‌جایی به صفر
    val start = dragOffset.floatValue
    dragJob.value = scope.launch {
        animate(start, 0.0f) { value, _ ->
            dragOffset.floatValue = value
        }
    }
}

private fun onOpenVideo(
    model: AppViewModel,
    item: VideoItem,
    context: Context,
    position: Int,
    v: VideoItem
) {
    // The current item and position are saved with true before the view model switches to v.
    savePosition(item, context, position, true)
    model.openVideo(v)
}

private fun onPipClick(videoPipState: VideoPipState, model: AppViewModel, context: Context) {
    // A toast appears only when entering fails. It says PiP is turned off in phone settings when
    // the system disallows it, and that the window could not open otherwise.
    if (!videoPipState.enterNow()) {
        model.showToast(
            if (!VideoPip.allowed(context)) {
                L.t(
                    "\u067e\u0646\u062c\u0631\u0647 \u0634\u0646\u0627\u0648\u0631 \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06af\u0648\u0634\u06cc \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a.",
                    "Picture-in-picture is turned off for this app in phone settings."
                )
            } else {
                L.t(
                    "\u067e\u0646\u062c\u0631\u0647 \u0634\u0646\u0627\u0648\u0631 \u0628\u0627\u0632 \u0646\u0634\u062f.",
                    "Could not open the floating window."
                )
            },
            false
        )
    }
}

private fun onEditClick(
    function: () -> Unit,
    model: AppViewModel,
    context: Context,
    item: State<VideoItem>,
    place: State<VideoPlace>
) {
    // The given function runs before the editor opens. Item and place are read from their State
    // holders at click time, so the editor gets current values.
    function()
    VideoEdit.open(
        model,
        context,
        item.value,
        place.value
    )
}

private fun onBack(
    landscape: Boolean,
    orientation: VideoOrientationState,
    model: AppViewModel,
    dragging: MutableState<Boolean>
) {
    // An open dragging state is closed first, then landscape returns to portrait, and only in
    // portrait does back close the player.
    if (dragging.value) {
        dragging.value = false
    } else if (landscape) {
        orientation.toPortrait()
    } else {
        model.closeVideo()
    }
}

private fun speedShort(s: Float): String {
    // Anything within 0.01 of 1 counts as normal. 1.005 gives "1x", while 1.5 goes to speedText.
    if (abs(s - 1.0f) < 0.01f) {
        return "1x"
    }
    return speedText(s)
}

private fun Context.findActivity(): Activity? {
    var context = this
    // Unwraps baseContext one level at a time until an Activity is found. It returns null on
    // reaching a context that is neither an Activity nor a ContextWrapper.
    while (context !is Activity) {
        if (context !is ContextWrapper) {
            return null
        }
        context = context.baseContext
    }
    return context
}
