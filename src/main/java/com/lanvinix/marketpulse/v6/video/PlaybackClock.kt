package com.lanvinix.marketpulse.v6.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Position + buffer in observable state so readers recompose as playback ticks. */
class PlaybackClock {
  /**
   * Primitive-specialised state avoids boxing on every position update.
   */
  var position by mutableIntStateOf(0)
  /**
   * Nullable, so having no scrub value is distinct from a scrub at 0.
   */
  var scrub: Int? by mutableStateOf(null)
  var buffered by mutableFloatStateOf(0f)
  var waiting by mutableStateOf(false)
  var offline by mutableStateOf(false)
}
