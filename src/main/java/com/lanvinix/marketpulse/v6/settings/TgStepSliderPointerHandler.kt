/*
 * Turns a tap on the step slider into the nearest stop. The 12dp inset is converted to pixels
 * once, and each tap's x is then normalized within the inset track, mirrored for RTL and rounded
 * to a step index. The haptic tick and the change callback fire only when that index differs from
 * the index of the current value.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class TgStepSliderPointerHandler( // tap-to-value handler for the step slider
    private val rtl: Boolean,
    private val steps: Int,
    private val haptic: HapticFeedback,
    private val min: Float,
    private val max: Float,
    private val current: androidx.compose.runtime.State<Float>,
    private val change: androidx.compose.runtime.State<(Float) -> Unit>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val pad = 12.dp.toPx()
        detectTapGestures { pick(pad, it.x) }
    }

    private fun PointerInputScope.pick(pad: Float, tapX: Float) {
        val width = size.width - 2f * pad
        // For example, with a width of 324px and a pad of 36px the track is 252px, so a tap at 162
        // gives 0.5, which is index 2 with 4 steps. Taps in the padding clamp to 0 or 1.
        val raw = ((tapX - pad) / width.coerceAtLeast(1f)).coerceIn(0f, 1f)
        // RTL mirrors the track: the first stop is on the right.
        val t = if (rtl) 1f - raw else raw
        val index = (t * steps).roundToInt().coerceIn(0, steps)
        if (index != tgStepSliderIndexOf(min, max, steps, current.value)) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            change.value(min + (max - min) * index / steps)
        }
    }
}
