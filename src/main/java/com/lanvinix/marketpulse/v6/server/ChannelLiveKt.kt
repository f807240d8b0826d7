/*
 * Ties the channel list's live loop to screen visibility and navigation depth, so it runs only
 * while shown at the top level.
 */
@file:JvmName("ChannelLiveKt")

package com.lanvinix.marketpulse.v6.server

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lanvinix.marketpulse.v6.LocalNav
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * While the lifecycle is at least STARTED and the nav stack is empty, runs
 * [ChannelStore.liveListLoop]; leaving either state cancels it.
 */
@Composable
fun ChannelLiveList() {
    val context = LocalContext.current
    val nav = LocalNav.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle and nav, so a change to either restarts the whole collection.
    LaunchedEffect(lifecycle, nav) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // distinctUntilChanged stops a repeated true from restarting the loop, and
            // collectLatest cancels the running loop when the value turns false.
            snapshotFlow { nav.stack.isEmpty() }
                .distinctUntilChanged()
                .collectLatest { atTop ->
                    if (atTop) ChannelStore.liveListLoop(context.applicationContext)
                }
        }
    }
}
