package com.lanvinix.marketpulse.audio

import android.media.MediaDataSource
import android.media.MediaPlayer
import com.lanvinix.marketpulse.v6.media.MediaCapture
import com.lanvinix.marketpulse.v6.media.SecureVoice
import java.io.File

class VoicePlayer {

  private var player: MediaPlayer? = null

  // Duration of a voice file in seconds. 0 when it cannot be read.
  fun durationOf(file: File): Double = try {
    MediaPlayer().use { mp ->
      mp.setDataSource(file.absolutePath)
      mp.prepare()
      // 2500 ms reads as 2.5 seconds.
      mp.duration / 1000.0
    }
  } catch (e: Exception) {
    0.0
  }

  // Start a voice file from disk. Returns false when it cannot be played.
  fun play(file: File, protect: Boolean = false, onDone: () -> Unit): Boolean = start(onDone, protect = protect) { it.setDataSource(file.absolutePath) }

  // Start one received as a SecureVoice; its data source is closed if playback cannot start.
  fun play(voice: SecureVoice, protect: Boolean = false, onDone: () -> Unit): Boolean {
    // Set inside the source block so onFail can close it if prepare or start fails. If open()
    // itself throws, there is nothing to close.
    var source: MediaDataSource? = null
    return start(onDone, { runCatching { source?.close() } }, protect) {
      source = voice.open()
      it.setDataSource(source)
    }
  }

  private fun start(onDone: () -> Unit, onFail: () -> Unit = {}, protect: Boolean = false, source: (MediaPlayer) -> Unit): Boolean = try {
    stop()
    // Stored before preparing, so the catch's stop() releases this half-built player too.
    val mp = MediaPlayer().also { player = it }
    if (protect) MediaCapture.protect(mp)
    source(mp)
    mp.prepare()
    mp.setOnCompletionListener {
      // Released before onDone runs, so onDone sees no current player.
      stop()
      onDone()
    }
    mp.start()
    // Re-apply a rate carried over from the previous message; fall back to normal if it is not taken.
    if (speed != 1f && !applySpeed(mp, speed)) speed = 1f
    player = mp
    true
  } catch (e: Exception) {
    stop()
    onFail()
    false
  }

  // Pause without releasing, so playback can be resumed from the same position.
  fun pause() {
    val mp = player ?: return
    runCatching { if (mp.isPlaying) mp.pause() }
  }

  fun resume(): Boolean {
    val mp = player ?: return false
    val ok = runCatching { mp.start() }.isSuccess
    // Re-apply the rate after resuming
    if (ok && speed != 1f && !applySpeed(mp, speed)) speed = 1f
    return ok
  }

  // Playback speed, kept across messages.
  var speed: Float = 1f
    private set

  fun setSpeed(rate: Float): Boolean {
    val mp = player
    // Remember the rate only when the engine took it.
    val applied = mp?.takeIf { runCatching { it.isPlaying }.getOrDefault(false) }?.let { applySpeed(it, rate) } ?: true
    if (applied) speed = rate
    return applied
  }

  private fun applySpeed(mp: MediaPlayer, rate: Float): Boolean = runCatching {
    // PlaybackParams lives on its own instance, so read the current one, change the rate, and hand the whole thing back.
    mp.playbackParams = mp.playbackParams.setSpeed(rate)
    true
  }.getOrDefault(false)

  fun seekTo(ms: Int) {
    val mp = player ?: return
    runCatching { mp.seekTo(ms.coerceAtLeast(0)) }
  }

  fun currentPositionMs(): Int {
    val mp = player ?: return 0
    return runCatching { mp.currentPosition.coerceAtLeast(0) }.getOrDefault(0)
  }

  fun durationMs(): Int {
    val mp = player ?: return 0
    return runCatching { mp.duration.coerceAtLeast(0) }.getOrDefault(0)
  }

  fun stop() {
    val mp = player ?: return
    // Cleared first, so a stop or release that throws never leaves a released player in the field.
    // A second call does nothing.
    player = null
    runCatching { if (mp.isPlaying) mp.stop() }
    runCatching { mp.release() }
  }

  // Percent of the current file elapsed, for the progress slider.
  fun progressPercent(): Double {
    val mp = player ?: return 0.0
    return try {
      val total = mp.duration
      // 15000 ms into a 60000 ms file gives 25.0.
      if (total <= 0) 0.0 else mp.currentPosition * 100.0 / total
    } catch (e: Exception) {
      0.0
    }
  }

  private inline fun <R> MediaPlayer.use(block: (MediaPlayer) -> R): R = try {
    block(this)
  } finally {
    // Released even when the block throws. The exception still reaches durationOf's catch.
    runCatching { release() }
  }
}
