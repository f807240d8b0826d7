package com.lanvinix.marketpulse.v6.stories

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import java.io.File

/**
 * One background story upload: the observable phase, progress and error of the
 * upload, plus the pipeline state used while it runs.
 */
class StoryUpload(
    val localId: String,
    /** The chat this story targets. */
    val chat: String,
    val kind: String,
    val source: Uri?,
    val draft: StoryDraft,
    internal val onMessage: (String, Boolean) -> Unit,
) {
    enum class Phase { Preparing, Uploading, Creating, Failed, Done }

    /**
     * Held in Compose state, so composables that read phase, progress or error recompose whenever
     * the pipeline updates them.
     */
    var phase by mutableStateOf(Phase.Preparing)
    /**
     * The float-specific state holder keeps each progress update from boxing a Float.
     */
    var progress by mutableFloatStateOf(0f)
    var error by mutableStateOf<String?>(null)

    // Pipeline state.
    internal var prepared: StoryPrep.Prepared? = null
    internal var media: StoryMedia? = null
    internal var job: Job? = null
    internal var workFile: File? = null
    internal var dismissed = false
}
