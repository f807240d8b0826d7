/*
 * Draws a playback-speed picker as a bottom sheet over a dimmed full-screen backdrop. SpeedSheet
 * routes the back button and the dismiss handler's gestures to onDismiss, and starts a
 * slide-and-fade entrance. It hands the drawing to SpeedSheetContent, which holds the current
 * speed, the accent color and the pick callback. The content shows SpeedSteps as rows of four
 * chips and highlights the chip within 0.01 of current. Tapping a chip only calls onPick; nothing
 * here closes the sheet after a pick.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.abs

// ════════════════════════════════════════════════════════════════════════════
//  نوار سرعت
// ════════════════════════════════════════════════════════════════════════════

/** برگهٔ انتخاب سرعت پخش؛ با برگشت یا ضربه بیرون از آن بسته می‌شود. */
@Composable
fun SpeedSheet(current: Float, onPick: (Float) -> Unit, onDismiss: () -> Unit) {
  BackHandler(onBack = onDismiss)
  // The state starts false with its target set to true, so AnimatedVisibility plays the enter
  // transition on first composition. remember keeps recompositions from replaying it.
  val enter = remember { MutableTransitionState(false).apply { targetState = true } }
  // This is created anew on each recomposition, so the drawn sheet always reflects the latest
  // current speed, accent and onPick.
  val content = SpeedSheetContent(current, accent, onPick)
  // Keyed on onDismiss, so a new callback yields a new handler, and pointerInput(dismiss) restarts
  // its gesture block with it.
  val dismiss = remember(onDismiss) { SpeedSheetDismissHandler(onDismiss) }
  // The player lays itself out left-to-right; the sheet follows the language.
  CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
    // The translucent backdrop covers the whole screen, so it receives pointer input outside the
    // sheet, which goes to the dismiss handler. BottomCenter pins the sheet to the bottom edge.
    Box(
      Modifier.fillMaxSize().background(Color(0x66000000)).pointerInput(dismiss) { with(dismiss) { handle() } },
      contentAlignment = Alignment.BottomCenter,
    ) {
      // The slide offset lambda returns the sheet's full height, so it starts just below its
      // resting place and rises over 200 ms while fading in over 160 ms.
      AnimatedVisibility(visibleState = enter, enter = slideInVertically(tween(200)) { it } + fadeIn(tween(160))) {
        content(this)
      }
    }
  }
}

/**
 * Bundles the values the sheet needs so SpeedSheet can draw it by calling the instance like a
 * composable function.
 */
private class SpeedSheetContent(
  private val current: Float,
  private val accent: Color,
  private val onPick: (Float) -> Unit,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // The width is capped at 520 dp on wide screens and fills narrower ones. The shadow is applied
    // before the clip so it still shows around the rounded top corners.
    Column(
      Modifier
        .widthIn(max = 520.dp)
        .fillMaxWidth()
        .shadow(12.dp, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .background(Pal.sheet)
        // Keeps pointer events from reaching whatever lies behind the sheet
        .pointerInput(Unit) {}
        .navigationBarsPadding()
        .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 18.dp),
    ) {
      // A small grip bar centered at the top of the sheet.
      Box(
        Modifier
          .align(Alignment.CenterHorizontally)
          .size(width = 36.dp, height = 4.dp)
          .clip(RoundedCornerShape(2.dp))
          .background(Pal.grip)
      )
      Row(
        Modifier
          .fillMaxWidth()
          .padding(start = 4.dp, end = 4.dp, top = 12.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        TgIcon(YtIcons.speed, TgC.text, 22.dp)
        Spacer(Modifier.width(10.dp))
        // The weight lets the title take all leftover width, which pushes the current-speed label
        // to the trailing edge.
        T(tr("سرعت پخش", "Playback speed"), tg(16f, FontWeight.Bold, TgC.text),
          Modifier.weight(1f))
        T(speedText(current), tg(15f, FontWeight.Bold, accent), maxLines = 1)
      }
      // chunked(4) yields rows of up to four steps; with seven steps, for example, the rows hold 4
      // and 3, and the shorter row's chips split the width among fewer chips.
      val rows = SpeedSteps.chunked(4)
      for ((index, chunk) in rows.withIndex()) {
        // The spacer goes only between rows, so there is no extra gap above the first row.
        if (index > 0) Spacer(Modifier.height(10.dp))
        Row(
          Modifier,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top,
        ) {
          for (step in chunk) {
            // A tolerance is used instead of equality, so a float such as 1.2500001 still matches
            // the 1.25 step.
            val isCurrent = abs(step - current) < 0.01f
            Box(
              Modifier
                .weight(1f)
                .height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(if (isCurrent) accent else TgC.chip)
                .press(onClick = { onPick(step) }),
              contentAlignment = Alignment.Center,
            ) {
              // The chip for the current speed uses bold white text on the accent color; other
              // chips use medium-weight text on the chip color.
              T(
                speedText(step),
                tg(
                  15f,
                  if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                  if (isCurrent) Color.White else TgC.text,
                ),
                maxLines = 1,
              )
            }
          }
        }
      }
    }
  }
}
