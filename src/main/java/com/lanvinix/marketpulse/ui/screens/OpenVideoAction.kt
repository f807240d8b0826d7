/*
 * Hands the chosen video straight to the view model's openVideo, adding nothing.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel

internal fun OpenVideoAction(vm: AppViewModel, v: VideoItem) { vm.openVideo(v) }
