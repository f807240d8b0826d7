package com.lanvinix.marketpulse.v6.video

// Pure, Android-free playback policy (constants + decision rules); the player
// only ever *asks* these.

object PlaybackRules {

  const val DONE_RATIO = 0.95
  const val NEAR_END_MS = 5_000
  const val EARLY_END_MS = 4_000
  const val MIN_RESUME_MS = 3_000
  const val EARLY_PROGRESS_MS = 1_000

  /** Worth offering to continue from [posMs]: past the noise floor and not already
   *  finished. */
  fun resumable(posMs: Int, durMs: Int): Boolean = posMs >= MIN_RESUME_MS && !finished(posMs, durMs)

  /** Where playback should begin: the saved position if resumable, else 0. */
  fun startFrom(savedMs: Int, savedDurMs: Int): Int =
    if (savedMs >= MIN_RESUME_MS && !finished(savedMs, savedDurMs)) savedMs else 0

  /** Having genuinely consumed the video (≥95% or inside the near-end window). */
  fun finished(posMs: Int, durMs: Int): Boolean =
    durMs > 0 && (posMs >= durMs * DONE_RATIO || durMs - posMs <= NEAR_END_MS)

  /** Should the player retry a premature end. Paced by real playback progress
   *  (so a second early END far enough ahead still happens), capped by a hard
   *  retry budget. */
  fun earlyEnd(
    streamed: Boolean,
    durMs: Int,
    playedMaxMs: Int,
    bufferedPercent: Int,
    lastEarlyAtMs: Int,
    retries: Int,
    maxRetries: Int,
  ): Boolean {
    if (!streamed || durMs <= 0 || retries >= maxRetries) return false
    val fullyBuffered = bufferedPercent >= 100
    if (fullyBuffered) return false
    // A max played position within 4 s of the duration counts as a normal end, not an early one.
    if (playedMaxMs <= 0 || playedMaxMs >= durMs - EARLY_END_MS) return false
    // Negative lastEarlyAtMs means no early end yet; otherwise more than 1 s of new progress is
    // needed, e.g. 20_000 needs 21_001.
    return lastEarlyAtMs < 0 || playedMaxMs > lastEarlyAtMs + EARLY_PROGRESS_MS
  }
}
