/*
 * Probes a picked video off the main thread, then writes the outcome into Compose state owned by
 * the caller. run must be called from a coroutine. On failure it shows a toast. On success it
 * switches the picker to the video.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Video branch of the story picker: inspect the picked clip, reporting success/failure.
 */
class VideoPickJob(
    private val vm: AppViewModel,
    private val uri: Uri,
    private val ctx: Context,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val videoInfo: androidx.compose.runtime.MutableState<StoryPrep.VideoInfo?>,
    private val source: androidx.compose.runtime.MutableState<Uri?>,
    private val photo: androidx.compose.runtime.MutableState<StoryBitmap?>,
    private val kind: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * A CancellationException is rethrown so that runCatching cannot swallow coroutine
     * cancellation. Any other failure becomes null.
     */
    suspend fun run() {
        // Inspect the clip off the main thread.
        val vi = runCatching { withContext(Dispatchers.IO) { StoryPrep.probeVideo(ctx, uri) } }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Loading is cleared before the branch, so the spinner stops whether or not the probe
        // succeeded.
        loading.value = false
        if (vi == null) {
            vm.showToast(
                L.t("این ویدیو خوانده نشد", "Could not read this video"),
                false,
            )
        } else {
            // Clearing photo and setting kind to "video" makes sure an earlier photo pick does not
            // stay active next to the new clip.
            videoInfo.value = vi; source.value = uri; photo.value = null; kind.value = "video"
        }
    }
}
