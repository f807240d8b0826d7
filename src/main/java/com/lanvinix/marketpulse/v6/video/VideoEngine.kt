package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.v6.media.CacheProgress
import com.lanvinix.marketpulse.v6.media.MediaCapture
import com.lanvinix.marketpulse.v6.media.PlaySource
import com.lanvinix.marketpulse.v6.media.SecureMedia

/**
 * The one video player of the app: a platform [MediaPlayer] fed by [SecureMedia.videoSource],
 * with its state in observable fields so the overlay recomposes as playback moves.
 * Everything runs on the main thread.
 */
object VideoEngine {

    private const val FAST_SPEED = 2f
    private const val MAX_EARLY_RETRIES = 3

    /** The video the engine holds; null when closed. */
    var videoId: String? by mutableStateOf(null)
        private set
    /** The user wants playback (play pressed or just opened); false once paused or ended. */
    var wantPlay by mutableStateOf(false)
        private set
    /** The player is actually playing. */
    var running by mutableStateOf(false)
        private set
    var prepared by mutableStateOf(false)
        private set
    /** True once any player of this video reached prepared; a retry does not clear it. */
    var everPrepared by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    /** Buffering in the middle of playback. */
    var stalled by mutableStateOf(false)
        private set
    /** Prepared, but still seeking to the resume position before it starts. */
    var resumeWaiting by mutableStateOf(false)
        private set
    var seeking by mutableStateOf(false)
        private set
    /** The first frame of this player is on the surface. */
    var firstFrame by mutableStateOf(false)
        private set
    var durationMs by mutableIntStateOf(0)
        private set
    var videoWidth by mutableIntStateOf(0)
        private set
    var videoHeight by mutableIntStateOf(0)
        private set
    var bufferedPercent by mutableIntStateOf(0)
        private set
    /** The chosen speed; kept from one video to the next. */
    var speed by mutableFloatStateOf(1f)
        private set
    /** Touch-and-hold plays at [FAST_SPEED] while it lasts. */
    var fastHold by mutableStateOf(false)
        private set
    /** Bumped each time the player refuses a speed it had taken before. */
    var speedRejects by mutableIntStateOf(0)
        private set
    /** Bumped when the picture needs a new view (back from the background). */
    var surfaceGen by mutableIntStateOf(0)
        private set

    /** Capture-protected audio; a change rebuilds the player so its attributes take effect. */
    var protectAudio = false
        set(value) {
            if (field == value) return
            field = value
            if (player != null) rebuild(position())
        }

    /** Called after every change of state. */
    var onChange: (() -> Unit)? = null

    private var player: MediaPlayer? = null
    private var source: PlaySource? = null
    private var app: Context? = null
    private var url = ""
    private var needsAuth = false
    /** The position while no prepared player can report one; the target of a pending seek. */
    private var lastPos = 0
    private var playedMax = 0
    private var earlyRetries = 0
    private var lastEarlyAt = -1
    private var view: TextureView? = null
    private var surface: Surface? = null

    /** Opens [id] from [url] at [startMs] and plays it. The video already held stays as it is. */
    fun open(context: Context, id: String, url: String, needsAuth: Boolean, startMs: Int) {
        if (videoId == id && this.url == url && player != null) return
        release()
        app = context.applicationContext
        this.url = url
        this.needsAuth = needsAuth
        videoId = id
        everPrepared = false
        durationMs = 0
        videoWidth = 0
        videoHeight = 0
        playedMax = 0
        earlyRetries = 0
        lastEarlyAt = -1
        wantPlay = true
        build(startMs)
    }

    fun play() {
        if (videoId == null) return
        wantPlay = true
        ended = false
        if (prepared && !resumeWaiting && !seeking) startPlayer()
        changed()
    }

    fun pause() {
        wantPlay = false
        val mp = player
        if (running && mp != null) {
            lastPos = position()
            runCatching { mp.pause() }
        }
        running = false
        changed()
    }

    fun seekTo(ms: Int) {
        if (videoId == null) return
        val to = if (durationMs > 0) ms.coerceIn(0, durationMs) else ms.coerceAtLeast(0)
        lastPos = to
        ended = false
        val mp = player
        if (prepared && mp != null) {
            seeking = true
            runCatching { mp.seekTo(to) }.onFailure { seeking = false }
        }
        changed()
    }

    /** The playhead in ms: the player's while it can tell, else the last known one. */
    fun position(): Int {
        val mp = player
        if (!prepared || seeking || resumeWaiting || mp == null) return lastPos
        val p = runCatching { mp.currentPosition }.getOrDefault(lastPos)
        lastPos = p
        if (p > playedMax) playedMax = p
        return p
    }

    /** Sets the speed; false when the player refuses it (the old speed stays). */
    fun changeSpeed(s: Float): Boolean {
        val mp = player
        val ok = !running || fastHold || mp == null || applySpeed(mp, s)
        if (ok) speed = s
        changed()
        return ok
    }

    fun effectiveSpeed(): Float = if (fastHold) FAST_SPEED else speed

    /** Fast playback while held; only a running player speeds up. */
    fun holdFast(on: Boolean) {
        if (fastHold == on) return
        fastHold = on
        val mp = player
        if (running && mp != null && !applySpeed(mp, effectiveSpeed())) {
            fastHold = false
            speedRejects++
        }
        changed()
    }

    /** Builds a new player at the last position after a failure. */
    fun retry() {
        if (videoId == null) return
        wantPlay = true
        rebuild(lastPos)
        changed()
    }

    fun close() {
        release()
        videoId = null
        wantPlay = false
        everPrepared = false
        durationMs = 0
        videoWidth = 0
        videoHeight = 0
        lastPos = 0
        changed()
    }

    /** Leaving the screen pauses playback. */
    fun onBackground() = pause()

    /** Back on screen the picture gets a new view. */
    fun onForeground() {
        surfaceGen++
    }

    /** Shows the picture in [view]. */
    fun bindView(view: TextureView) {
        this.view = view
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = attach(view, st)
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                if (this@VideoEngine.view === view) {
                    runCatching { player?.setSurface(null) }
                    surface?.release()
                    surface = null
                }
                return true
            }
        }
        view.surfaceTexture?.let { attach(view, it) }
    }

    /** Download state of a cached source; null while streaming straight from the network. */
    fun cacheProgress(): CacheProgress? = (source as? PlaySource.Cached)?.progress?.invoke()

    private fun attach(view: TextureView, st: SurfaceTexture) {
        if (this.view !== view) return
        surface?.release()
        surface = Surface(st).also { s -> runCatching { player?.setSurface(s) } }
    }

    private fun build(startMs: Int) {
        val ctx = app ?: return
        lastPos = startMs.coerceAtLeast(0)
        prepared = false
        failed = false
        ended = false
        stalled = false
        seeking = false
        firstFrame = false
        running = false
        resumeWaiting = false
        bufferedPercent = 0
        val mp = MediaPlayer()
        player = mp
        try {
            if (protectAudio) MediaCapture.protect(mp)
            mp.setOnPreparedListener { if (player === it) onPrepared(it) }
            mp.setOnSeekCompleteListener { if (player === it) onSeekDone() }
            mp.setOnCompletionListener { if (player === it) onCompleted() }
            mp.setOnErrorListener { p, _, _ ->
                if (player === p) fail()
                true
            }
            mp.setOnInfoListener { p, what, _ ->
                if (player === p) {
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> stalled = true
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> stalled = false
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> firstFrame = true
                    }
                    changed()
                }
                false
            }
            mp.setOnBufferingUpdateListener { p, percent -> if (player === p) bufferedPercent = percent }
            mp.setOnVideoSizeChangedListener { p, w, h ->
                if (player === p) {
                    videoWidth = w
                    videoHeight = h
                }
            }
            val src = SecureMedia.videoSource(ctx, url, needsAuth)
            source = src
            when (src) {
                is PlaySource.Remote -> mp.setDataSource(ctx, Uri.parse(src.url), src.headers)
                is PlaySource.Cached -> mp.setDataSource(src.source)
            }
            surface?.let { mp.setSurface(it) }
            mp.prepareAsync()
        } catch (e: Exception) {
            fail()
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        prepared = true
        everPrepared = true
        durationMs = runCatching { mp.duration }.getOrDefault(0).coerceAtLeast(0)
        if (lastPos > 0) {
            // Starts only once the resume position is reached.
            resumeWaiting = true
            runCatching { mp.seekTo(lastPos) }.onFailure { resumeWaiting = false }
        }
        if (!resumeWaiting && wantPlay) startPlayer()
        changed()
    }

    private fun onSeekDone() {
        seeking = false
        if (resumeWaiting) {
            resumeWaiting = false
            if (wantPlay) startPlayer()
        } else if (wantPlay && !running && !ended) {
            startPlayer()
        }
        changed()
    }

    private fun onCompleted() {
        val played = maxOf(playedMax, lastPos)
        val progress = cacheProgress()
        val streamed = progress?.complete != true
        val buffered = if (progress != null && progress.totalBytes > 0) (progress.bufferedFraction() * 100).toInt() else bufferedPercent
        if (PlaybackRules.earlyEnd(streamed, durationMs, played, buffered, lastEarlyAt, earlyRetries, MAX_EARLY_RETRIES)) {
            // The stream ended before the video did: reopen where it stopped.
            earlyRetries++
            lastEarlyAt = played
            rebuild(played)
        } else {
            lastPos = durationMs
            running = false
            wantPlay = false
            ended = true
        }
        changed()
    }

    private fun fail() {
        lastPos = position()
        failed = true
        running = false
        prepared = false
        changed()
    }

    private fun startPlayer() {
        val mp = player ?: return
        try {
            mp.start()
        } catch (e: IllegalStateException) {
            fail()
            return
        }
        running = true
        ended = false
        val rate = effectiveSpeed()
        if (!applySpeed(mp, rate) && rate != 1f) {
            // Taken before, refused now: back to normal speed.
            fastHold = false
            speed = 1f
            speedRejects++
        }
    }

    private fun applySpeed(mp: MediaPlayer, rate: Float): Boolean = runCatching {
        mp.playbackParams = PlaybackParams().setSpeed(rate)
        true
    }.getOrDefault(false)

    private fun rebuild(atMs: Int) {
        release()
        build(atMs)
    }

    private fun release() {
        val mp = player
        player = null
        if (mp != null) {
            runCatching { mp.setSurface(null) }
            runCatching { mp.release() }
        }
        SecureMedia.release(source)
        source = null
        prepared = false
        running = false
        stalled = false
        seeking = false
        resumeWaiting = false
        fastHold = false
        failed = false
        ended = false
        firstFrame = false
    }

    private fun changed() {
        onChange?.invoke()
    }
}
