/*
 * Click handler for a video hit. It hides the keyboard, then tries to open the video entry and
 * navigates to the chat otherwise.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.video.VideoEntry

internal class SearchOpenVideoAction(
    private val keyboard: SoftwareKeyboardController?,
    private val hit: Hit,
    private val vm: AppViewModel,
    private val nav: NavState,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        // The row key is "video_" plus the video id, so id 42 gives "video_42". Both the direct
        // open and the chat route use it as the anchor.
        val row = "video_" + (hit as Hit.Video).v.id
        // Fall back to the chat view when the video entry cannot be opened directly.
        if (!VideoEntry.open(vm, hit.sys.id, row, nav)) nav.push(
            Route.Chat(
                hit.sys.id,
                row
            )
        )
    }
}
