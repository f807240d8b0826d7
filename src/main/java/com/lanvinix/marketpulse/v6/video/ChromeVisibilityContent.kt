/*
 * Renders the player's control overlay from a ChromeModel, picking one of two layouts by the full
 * flag. The full layout pads its rows by inset and can add a row of actions. The compact layout
 * puts a plain clock and a bare button above the seek bar. Content extends
 * AnimatedVisibilityScope, so it can only be called inside an animated-visibility block that shows
 * and hides these controls. The class holds no state of its own: it reads the model on each
 * composition and sends every tap and drag back through the model's callbacks.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** Draws the YouTube-style control rows (clock, fullscreen button, seek bar and, when full, the actions). */
internal class ChromeVisibilityContent(
    private val model: ChromeModel, private val full: Boolean, private val inset: Dp,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
      // while dragging, the clock shows the scrubbed time instead of the playback position
      val shownPos = model.clock.scrub ?: model.clock.position
      // Both layouts share this one string, so the current time and the duration always use the
      // same ytClock format.
      val clock = "${ytClock(shownPos)} / ${ytClock(model.durationMs)}"
      if (full) {
        // Time chip on the start side, fullscreen button on the end side, seek bar below.
        Column(
          Modifier.fillMaxWidth().padding(start = inset, end = inset, bottom = 10.dp),
          verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            T(clock,
              ltr(tg(13.5f, FontWeight.Medium, Color.White, 18f)),
              Modifier.clip(RoundedCornerShape(16.dp)).background(CircleBg)
                .padding(horizontal = 11.dp, vertical = 5.dp), maxLines = 1)
            Spacer(Modifier.weight(1f))
            RoundButton(if (model.fullscreen) YtIcons.closeFullscreen else YtIcons.fullscreen, 42.dp, 24.dp,
              if (model.fullscreen) tr("خروج از تمام\u200cصفحه", "Exit full screen")
              else tr("تمام\u200cصفحه", "Full screen"),
              onClick = model.onFullscreen)
          }
          // the bar follows the playback position, not the scrubbed time
          YtSeekBar(model.clock.position, model.durationMs, model.clock.buffered, model.ready, false,
            onScrubStart = model.onScrubStart, onScrub = model.onScrub, onScrubEnd = model.onScrubEnd)
          // The row is only composed when there is at least one action or an onMore callback, so
          // an empty model adds no height below the seek bar.
          if (model.actions.isNotEmpty() || model.onMore != null) {
            // extra actions on the start side, the more-videos chip on the end side
            Row(
              Modifier.fillMaxWidth().padding(top = 2.dp),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // Actions are drawn in list order, and the weighted Spacer after them pushes the
              // chip to the end edge.
              for (a in model.actions) ActionButton(a)
              Spacer(Modifier.weight(1f))
              // onMore is passed to the chip as its click handler. When it is null, only the
              // actions and the Spacer remain.
              model.onMore?.let { MoreVideosChip(model.moreThumb, it) }
            }
          }
        }
      } else {
        // compact layout: the time + fullscreen row above the seek bar
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
          Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            T(clock, ltr(tg(12.5f, FontWeight.Medium, Color.White, 16f)), maxLines = 1)
            Spacer(Modifier.weight(1f))
            BareButton(if (model.fullscreen) YtIcons.fullscreenExit else YtIcons.fullscreen, 26.dp,
              if (model.fullscreen) tr("خروج از تمام\u200cصفحه", "Exit full screen")
              else tr("تمام\u200cصفحه", "Full screen"),
              onClick = model.onFullscreen)
          }
          // This call matches the full layout's seek bar except for the fifth argument, which is
          // true here and false there.
          YtSeekBar(model.clock.position, model.durationMs, model.clock.buffered, model.ready, true,
            onScrubStart = model.onScrubStart, onScrub = model.onScrub, onScrubEnd = model.onScrubEnd)
        }
      }
    }
}
