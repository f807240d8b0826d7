package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private fun ytSeekBarFlag(state: MutableState<Boolean>): Boolean =
    state.value

internal fun setYtSeekBarFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun ytSeekBarProgress(state: MutableFloatState): Float =
    state.floatValue

/**
 * The player's overlay chrome. [visible] fades the overlay groups in and out; while they are
 * hidden outside of [full] screen, a thin progress line is drawn along the bottom edge.
 */
@Composable
fun PlayerChrome(
    m: ChromeModel,
    visible: Boolean,
    full: Boolean,
    modifier: Modifier = Modifier,
    inset: Dp = 0.dp
) {
    // The chrome is always laid out left-to-right, whatever the surrounding direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(150)),
                exit = fadeOut(tween(200)),
            ) {
                // Box stacks children in call order, so the fog sits beneath every cluster.
                PillFog(full = full)
            }
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(tween(150)),
                exit = fadeOut(tween(200)),
            ) {
                PillIdentityCluster(full = full, nonFullscreenNavOffset = inset, model = m)
            }
            // A failed model removes the centre window from composition at once instead of fading
            // it out.
            if (!m.failed) {
                AnimatedVisibility(
                    visible = visible && !m.loading,
                    modifier = Modifier.align(Alignment.Center),
                    enter = fadeIn(tween(150)),
                    exit = fadeOut(tween(200)),
                ) {
                    PillTerminalWindow(full = full, model = m)
                }
            }
            AnimatedVisibility(visible = visible, modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(tween(150)), exit = fadeOut(tween(200))) {
                PillBottomCluster(model = m, full = full, nonFullscreenNavOffset = inset)
            }
            // Shown only while the chrome is hidden outside full screen, and only once a positive
            // duration is known.
            if (!full && !visible && m.durationMs > 0) {
                // Collapsed progress line: track, buffered part, then played part.
                Canvas(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp)) {
                    // Playback fraction, clamped to 0..1 so a position past the end never
                    // overdraws the bar; 30,000 ms of 120,000 ms gives 0.25, a quarter of the
                    // width. The durationMs > 0 guard keeps this from dividing by zero.
                    val f = (m.clock.position.toFloat() / m.durationMs).coerceIn(0f, 1f)
                    // Paint order matters: each later rect starts at the left edge and covers the
                    // one before, so played sits over buffered over the full-width track.
                    drawRect(Color(0x4DFFFFFF))
                    // buffered is used as a fraction of the width, clamped like the played part.
                    drawRect(Color(0x80FFFFFF), size = Size(size.width * m.clock.buffered.coerceIn(0f, 1f), size.height))
                    drawRect(ytRed, size = Size(size.width * f, size.height))
                }
            }
        }
    }
}
