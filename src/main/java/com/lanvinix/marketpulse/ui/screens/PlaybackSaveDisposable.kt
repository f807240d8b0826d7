/*
 * On disposal, saves this video's playhead and closes the shared video engine unless the activity
 * is being recreated for a configuration change.
 */
package com.lanvinix.marketpulse.ui.screens

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.v6.video.VideoEngine
import com.lanvinix.marketpulse.v6.video.VideoResume

internal class PlaybackSaveDisposable(
    private val activity: Activity?,
    private val video: VideoItem,
    private val context: Context,
    private val resumeEpoch: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Passing true writes the position at once, before the engine can be closed on the next
        // line.
        savePosition(video, context, resumeEpoch, true)
        // A null activity also leads to close, because null is not equal to true.
        if (activity?.isChangingConfigurations != true) VideoEngine.close()
    }
}

/** Saves [video]'s playhead under [resumeEpoch] while the engine still holds it; [persist] writes at once. */
internal fun savePosition(video: VideoItem, context: Context, resumeEpoch: Int, persist: Boolean) {
    // Returns without saving when the engine holds a different video, so that video's position is
    // not stored under this id.
    if (VideoEngine.videoId != video.id) return
    VideoResume.update(context, video.id, video.playableUrl, VideoEngine.position(), VideoEngine.durationMs, persist, resumeEpoch)
}
