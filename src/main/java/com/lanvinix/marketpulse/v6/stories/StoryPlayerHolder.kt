package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import com.lanvinix.marketpulse.v6.media.PlaySource
import com.lanvinix.marketpulse.v6.media.SecureMedia
import java.io.File

/**
 * One story video's [MediaPlayer] on a TextureView surface. The source is a cached story file
 * (read through [SecureMedia]), a picked [Uri] (the composer), or the remote path; a protected
 * story's remote path is read through the encrypted cache rather than streamed plain.
 */
class StoryPlayerHolder(private val context: Context) {
    var loop = false
        set(v) { field = v; player?.isLooping = v }
    var protect = false
    var muted = false
        set(v) { field = v; player?.let { p -> val vol = if (v) 0f else 1f; p.setVolume(vol, vol) } }

    var onPrepared: (Int) -> Unit = {}
    var onRendering: () -> Unit = {}
    var onCompletion: () -> Unit = {}
    var onError: () -> Unit = {}
    var onSize: (Int, Int) -> Unit = { _, _ -> }

    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var source: MediaDataSource? = null
    private var playSource: PlaySource? = null
    private var prepared = false
    private var wantPlay = false

    /** Opens the source on [st] and prepares it; playback follows [setPlaying]. */
    fun attach(st: SurfaceTexture, file: File?, remotePath: String, uri: Uri?) {
        release()
        val s = Surface(st)
        surface = s
        val p = MediaPlayer()
        player = p
        try {
            when {
                file != null -> {
                    val src = SecureMedia.storySource(context, file) ?: return fail()
                    source = src
                    p.setDataSource(src)
                }
                uri != null -> p.setDataSource(context, uri)
                else -> {
                    val url = SecureMedia.absolute(remotePath)
                    val ps = if (protect) SecureMedia.videoSource(context, url, true)
                    else PlaySource.Remote(url, SecureMedia.remoteHeaders(context, url, true))
                    playSource = ps
                    when (ps) {
                        is PlaySource.Cached -> p.setDataSource(ps.source)
                        is PlaySource.Remote -> p.setDataSource(context, Uri.parse(ps.url), ps.headers)
                    }
                }
            }
            p.setSurface(s)
            p.isLooping = loop
            if (muted) p.setVolume(0f, 0f)
            p.setOnPreparedListener { mp ->
                prepared = true
                onPrepared(mp.duration)
                if (wantPlay) mp.start()
            }
            p.setOnVideoSizeChangedListener { _, w, h -> if (w > 0 && h > 0) onSize(w, h) }
            p.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onRendering()
                false
            }
            p.setOnCompletionListener { if (!loop) onCompletion() }
            p.setOnErrorListener { _, _, _ -> onError(); true }
            p.prepareAsync()
        } catch (e: Exception) {
            fail()
        }
    }

    private fun fail() {
        release()
        onError()
    }

    fun setPlaying(playing: Boolean) {
        wantPlay = playing
        val p = player ?: return
        if (!prepared) return
        if (playing && !p.isPlaying) p.start() else if (!playing && p.isPlaying) p.pause()
    }

    /** Playback position in ms; 0 before the player is prepared. */
    fun position(): Int = player?.takeIf { prepared }?.let { runCatching { it.currentPosition }.getOrDefault(0) } ?: 0

    fun release() {
        prepared = false
        player?.let { runCatching { it.release() } }
        player = null
        surface?.release()
        surface = null
        source?.let { runCatching { it.close() } }
        source = null
        SecureMedia.release(playSource)
        playSource = null
    }
}
