package com.lanvinix.marketpulse.v6.media

import android.content.Context
import android.graphics.Bitmap

// What NowPlaying needs from whatever owns the player.
interface NowPlayingTarget {
    val id: String
    val title: String
    val subtitle: String
    val openChat: String? get() = null
    val openFocus: String? get() = null

    fun isPlaying(): Boolean
    fun isVideo(): Boolean
    fun isBuffering(): Boolean = false

    /**
     * Both positions are in milliseconds, matching seekTo.
     */
    fun positionMs(): Long
    fun durationMs(): Long
    /**
     * A playback rate where 1f is normal speed.
     */
    fun speed(): Float = 1f

    /** Next and previous; a target without a list leaves them disabled. */
    fun hasNext(): Boolean = false
    fun hasPrevious(): Boolean = false
    /**
     * These do nothing by default, which matches hasNext and hasPrevious returning false.
     */
    fun next() {}
    fun previous() {}

    /** Returns null when no artwork is available. */
    suspend fun artwork(context: Context): Bitmap? = null

    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun stop()

    /** Something else took over the player. */
    fun onReplaced() {
        // Default: pause if still playing.
        if (isPlaying()) pause()
    }
}
