package com.lanvinix.marketpulse.v6.server

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanvinix.marketpulse.audio.VoiceRecorder

import kotlinx.coroutines.delay

/** Samples the recorder's amplitude every 100 ms for as long as recording is on. */
internal suspend fun recordAmplitudes(
    amps: SnapshotStateList<Int>, recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
) {
    // The flag is read before each wait, so one more sample can be added after recording stops.
    while (recording.value) {
        delay(100)
        amps.add(recorder.amplitude())
    }
}
