/*
 * Renders Slot with the view model and the fixed key "videos.top".
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
internal fun VideosTopSlot(vm: AppViewModel) = Slot(vm, "videos.top")
