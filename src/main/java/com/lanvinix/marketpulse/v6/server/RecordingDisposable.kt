/*
 * Ends voice recording work when the disposable effect is disposed: the job is cancelled and
 * cleared first, then the recorder is cancelled only if recording was still on, and the flag is
 * always reset to false.
 */
package com.lanvinix.marketpulse.v6.server

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.lanvinix.marketpulse.audio.VoiceRecorder

import kotlinx.coroutines.Job

/** Cancels an in-flight recording when the screen leaves composition. */
internal class RecordingDisposable(private val recorder: VoiceRecorder, private val recJob: MutableState<Job?>, private val recording: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        recJob.value?.cancel(); recJob.value = null
        if (recording.value) recorder.cancel(); recording.value = false
    }
}
