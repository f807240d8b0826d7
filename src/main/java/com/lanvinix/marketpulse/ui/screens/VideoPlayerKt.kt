/*
 * Shows a video in an overlay and keeps the shared video engine, the saved resume position and the
 * now-playing surface in step with it. Opening a video starts the engine at startMs, and the
 * position is saved on pause, on a real move to the background, on close and when the video leaves
 * the screen. Most effects read the latest callbacks through rememberUpdatedState holders, so
 * effects that restart only when the video id changes still call current code. A VideoNowPlaying
 * handle built from live engine lambdas is published or cleared each time the engine reports a
 * change.
 */
package com.lanvinix.marketpulse.ui.screens

import android.app.Activity
import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.media.NowPlaying
import com.lanvinix.marketpulse.v6.video.VideoEngine
import com.lanvinix.marketpulse.v6.video.VideoNowPlaying
import com.lanvinix.marketpulse.v6.video.VideoOrientationState
import com.lanvinix.marketpulse.v6.video.VideoPlace
import com.lanvinix.marketpulse.v6.video.VideoResume
import com.lanvinix.marketpulse.v6.video.freshVideo
import com.lanvinix.marketpulse.v6.video.videoListOf
import com.lanvinix.marketpulse.v6.video.videoOwnerOf
import java.util.concurrent.atomic.AtomicReference

@Composable
fun VideoPlayerOverlay(
    model: AppViewModel,
    item: VideoItem,
    place: VideoPlace?,
    startMs: Int,
    initialResumeMs: Int,
    hideInfo: Boolean,
    fullscreen: Boolean,
    landscape: Boolean,
    orientation: VideoOrientationState,
    onTogglePlay: () -> Unit,
    onPrevious: () -> Unit,
    onSeekTo: (Int) -> Unit,
    onNext: () -> Unit,
    onSeekBy: (Int) -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentPlace by rememberUpdatedState(place)

    // Stores the playback position of this video so a later re-open can resume there.
    fun savePosition(paused: Boolean) {
        // Saves only when the engine has been prepared and still holds this video, so a position
        // that belongs to another video is never written under this id.
        if (VideoEngine.everPrepared && VideoEngine.videoId == item.id) {
            VideoResume.update(
                context, item.id, item.playableUrl, VideoEngine.position(),
                VideoEngine.durationMs, paused, initialResumeMs
            )
        }
    }

    DisposableEffect(item.id) {
        VideoEngine.open(context, item.id, item.playableUrl, item.needsAuthHeader, startMs)
        onDispose {
            // During a configuration change such as rotation the overlay is rebuilt for the same
            // video, so nothing is saved and the engine is left open.
            if (activity?.isChangingConfigurations != true) {
                savePosition(true)
            }
        }
    }

    // The observer is registered once; reading this holder saves the currently shown video.
    val savePositionState = rememberUpdatedState<(Boolean) -> Unit> { paused -> savePosition(paused) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                // On pause the position is saved as paused, but the engine is not told to go to
                // the background.
                Lifecycle.Event.ON_PAUSE -> savePositionState.value(true)
                Lifecycle.Event.ON_STOP -> {
                    // A configuration change (e.g. rotation) is not a real move to the background.
                    if (activity != null && activity.isChangingConfigurations) {
                        // Returning here skips both the save and onBackground.
                        return@LifecycleEventObserver
                    }
                    savePositionState.value(true)
                    VideoEngine.onBackground()
                }
                // This also runs after a rotation, when onBackground was skipped.
                Lifecycle.Event.ON_START -> VideoEngine.onForeground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // These values are recomputed when the item changes, or when state read inside them changes,
    // including currentPlace.
    val playlist by remember(item) { derivedStateOf { videoListOf(model, item, currentPlace) } }
    val freshItem by remember(item) { derivedStateOf { freshVideo(model, item, currentPlace) } }
    val videoOwner by remember(item) { derivedStateOf { videoOwnerOf(item, currentPlace) } }

    // The handle is created again for each video id, so publish never sees a previous video's
    // handle.
    val videoHandle = remember(item.id) {
        AtomicReference<VideoNowPlaying?>(null)
    }

    // Hands the controls to the now-playing surface while this video is live, otherwise clears it.
    fun publish() {
        // Before the effect below stores a handle, publish does nothing.
        val playing = videoHandle.get() ?: return
        // For example, if the engine has moved to another id or failed, the check fails and this
        // video's entry is cleared instead.
        if (VideoEngine.videoId == item.id && !VideoEngine.failed
            && (VideoEngine.prepared || VideoEngine.wantPlay)
        ) {
            NowPlaying.update(context, playing)
            return
        }
        NowPlaying.clear(context, playing.id)
    }

    val onClose = remember(item, model) {
        {
            // This must run before VideoEngine.close(), because savePosition only writes while the
            // engine still reports this video's id.
            savePosition(true)
            NowPlaying.clear(context, "video:" + item.id)
            VideoEngine.close()
            model.closeVideo()
        }
    }

    // These holders let the lambdas inside VideoNowPlaying, which are built only when item.id or
    // hideInfo changes, call the newest callbacks.
    val togglePlayState = rememberUpdatedState(onTogglePlay)
    val previousState = rememberUpdatedState(onPrevious)
    val seekToState = rememberUpdatedState(onSeekTo)
    val nextState = rememberUpdatedState(onNext)
    val engineChange: () -> Unit = { publish() }
    val engineChangeState = rememberUpdatedState(engineChange)

    DisposableEffect(item.id, hideInfo) {
        val id = item.id
        val title = if (hideInfo) L.t("\u0648\u06cc\u062f\u06cc\u0648", "Video") else item.title
        val chatTitle = currentPlace?.chatTitle
            ?: L.t("\u0645\u06cc\u0632 \u0628\u0627\u0632\u0627\u0631", "Market Desk")
        val playing = VideoNowPlaying(
            id,
            title,
            chatTitle,
            { VideoEngine.durationMs.toLong() },
            { VideoEngine.position().toLong() },
            { VideoEngine.running && VideoEngine.videoId == item.id },
            { togglePlayState.value() },
            { previousState.value() },
            { ms: Long -> seekToState.value(ms.coerceIn(0L, 2147483647L).toInt()) },
            { nextState.value() },
            {
                // Buffering: the user wants playback but the stream is not (yet) delivering.
                VideoEngine.videoId == item.id && !VideoEngine.failed && VideoEngine.wantPlay
                    && (!VideoEngine.prepared || VideoEngine.stalled || VideoEngine.resumeWaiting)
            },
            { VideoEngine.effectiveSpeed() },
            if (hideInfo) null else item.thumbnail,
        )
        videoHandle.set(playing)
        val onChange: () -> Unit = { engineChangeState.value() }
        // The engine holds a single change listener, so the overlay that registers last receives
        // all changes.
        VideoEngine.onChange = onChange
        publish()
        onDispose {
            // The listener and handle are removed only if they are still this effect's own. A
            // newer registration therefore survives when the older one is disposed.
            if (VideoEngine.onChange === onChange) VideoEngine.onChange = null
            videoHandle.compareAndSet(playing, null)
            NowPlaying.clear(context, playing.id)
        }
    }

    val videoBounds by remember { mutableStateOf(Rect()) }

    // Zone 1 skips back ten seconds, zone 3 skips forward; any other zone toggles playback.
    val onZoneTap = remember(onSeekBy, onTogglePlay) {
        { zone: Int ->
            when (zone) {
                1 -> onSeekBy(-10_000)
                3 -> onSeekBy(10_000)
                else -> onTogglePlay()
            }
        }
    }

    var zoomed by remember { mutableStateOf(false) }
    // In portrait full screen the button switches the zoom; otherwise it rotates the screen.
    val onFullscreenToggle = remember(fullscreen, landscape, orientation) {
        {
            if (fullscreen && !landscape) {
                zoomed = !zoomed
            } else {
                // The zoom is reset before the screen rotates, so the new orientation starts
                // unzoomed.
                zoomed = false
                orientation.toggle(landscape)
            }
        }
    }

    // The controls start hidden, and playback starts unlocked with the speed menu closed.
    var controlsVisible by remember { mutableStateOf(false) }
    val pendingSeekMs by remember { mutableIntStateOf(0) }
    var seeking by remember { mutableStateOf(false) }
    var speedMenuOpen by remember { mutableStateOf(false) }
    var locked by remember { mutableStateOf(false) }
    val dragStartMs by remember { mutableIntStateOf(0) }
    val volumePercent by remember { mutableIntStateOf(0) }
    val brightnessPercent by remember { mutableIntStateOf(0) }
    val hintKind by remember { mutableIntStateOf(0) }
    val skipCount by remember { mutableIntStateOf(0) }
}
