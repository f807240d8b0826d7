/*
 * Collects what the video chrome needs to draw and react in read-only fields: title and channel,
 * playback state flags, duration, speed label, which navigation exists, and the callbacks it
 * calls, including a start, move and end trio for scrubbing.
 */
package com.lanvinix.marketpulse.v6.video

/**
 * Live position, scrub and buffer values come from the shared observable clock rather than fields
 * here.
 */
class ChromeModel(
  val title: String,
  val channel: String,
  val playing: Boolean,
  val loading: Boolean,
  val ended: Boolean,
  val failed: Boolean,
  val clock: PlaybackClock,
  val durationMs: Int,
  val ready: Boolean,
  val speedLabel: String?,
  val hasPrev: Boolean,
  val hasNext: Boolean,
  val hasMenu: Boolean,
  val fullscreen: Boolean,
  val onMinimize: () -> Unit,
  val onMenu: () -> Unit,
  val onSpeed: () -> Unit,
  val onPrev: () -> Unit,
  val onToggle: () -> Unit,
  val onNext: () -> Unit,
  val onFullscreen: () -> Unit,
  val onScrubStart: () -> Unit,
  val onScrub: (Int) -> Unit,
  val onScrubEnd: (Int) -> Unit,
  val actions: List<ChromeAction> = emptyList(),
  val onMore: (() -> Unit)? = null,
  val moreThumb: String? = null,
)
