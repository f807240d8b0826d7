/*
 * On disposal, clears three pieces of video now-playing state: the engine's change listener, the
 * now-playing entry for this video's id, and the shared reference.
 */
package com.lanvinix.marketpulse.ui.screens

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.lanvinix.marketpulse.v6.media.NowPlaying
import com.lanvinix.marketpulse.v6.video.VideoEngine
import com.lanvinix.marketpulse.v6.video.VideoNowPlaying

import java.util.concurrent.atomic.AtomicReference

private class NowPlayingDisposable(
    private val listener: () -> Unit,
    private val context: Context,
    private val playing: VideoNowPlaying,
    private val nowPlaying: AtomicReference<VideoNowPlaying?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the listener alone if a different one has replaced it since.
        if (VideoEngine.onChange === listener) VideoEngine.onChange = null
        NowPlaying.clear(context, playing.id)
        nowPlaying.set(null)
    }
}
