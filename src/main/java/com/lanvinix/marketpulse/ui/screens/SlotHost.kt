package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.visibleBlocks
import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.delay

/**
 * Renders the blocks of one slot in a full-width column. Emits nothing
 * (no height) when the slot has no blocks or none of them is visible.
 */
@Composable
fun Slot(vm: AppViewModel, id: String) {
    val raw = vm.slotBlocks(id)
    if (raw.isEmpty()) return

    val hasCountdown = raw.any { it is PopupBlock.Countdown }
    // Keyed by id, so another slot starts with a fresh clock; without a countdown it keeps the
    // first composition time.
    val tick = remember(id) { mutableLongStateOf(System.currentTimeMillis()) }
    if (hasCountdown) {
        // Refresh the clock every second so countdowns keep moving.
        LaunchedEffect(id) {
            // Runs until the effect is cancelled: the slot leaves composition, id changes, or no
            // countdown remains.
            while (true) {
                delay(1000)
                tick.longValue = System.currentTimeMillis()
            }
        }
    }
    // Reading the state here recomposes the slot each tick, so visibility is rechecked against the
    // new time.
    val nowMs = tick.longValue
    val visible = visibleBlocks(raw, nowMs)
    if (visible.isEmpty()) return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        visible.forEachIndexed { i, block ->
            if (i > 0) Spacer(Modifier.height(gapBefore(block)))
            BlockView(vm, block, nowMs)
        }
    }
}
