package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.data.Wave
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.edit.RichTextState
import kotlinx.coroutines.Job

/** Hides the keyboard and drops the editor's focus before a menu opens. */
internal fun clearInput(keyboard: SoftwareKeyboardController?, focusManager: FocusManager) {
    keyboard?.hide()
    focusManager.clearFocus()
}

/** Queues the editor's text as a new message (replying to [replyNow] if set), then clears the
 *  editor and the reply. Blank text is not sent. */
internal fun sendText(
    rich: RichTextState, context: Context, channel: V6Channels.Channel,
    replyNow: State<V6Channels.Message?>, onCancelReply: () -> Unit,
) {
    val content = rich.content()
    if (content.text.isBlank()) return
    ChannelOutbox.sendText(context, channel.id, content.text, content.entities, replyNow.value)
    rich.reset("", emptyList())
    onCancelReply()
}

/**
 * Ends a recording: with [send] the file goes to the outbox as a voice message (replying to
 * [replyNow]), otherwise it is thrown away. Every recording state is reset either way.
 */
internal fun stopRecording(
    recorder: VoiceRecorder, model: AppViewModel, context: Context, channel: V6Channels.Channel,
    amps: SnapshotStateList<Int>, recording: MutableState<Boolean>, locked: MutableState<Boolean>,
    lockProgress: MutableFloatState, cancelProgress: MutableFloatState, recJob: MutableState<Job?>,
    recStart: MutableState<Long>, replyNow: State<V6Channels.Message?>, onCancelReply: () -> Unit,
    send: Boolean,
) {
    if (!recording.value) return
    recJob.value?.cancel(); recJob.value = null
    val secs = (System.currentTimeMillis() - recStart.value) / 1000.0
    recording.value = false; locked.value = false
    lockProgress.floatValue = 0f; cancelProgress.floatValue = 0f
    if (!send) { recorder.cancel(); amps.clear(); return }
    val file = recorder.stop()
    if (file == null) { model.showToast(L.t("ضبط ویس ممکن نشد", "Recording failed"), false); amps.clear(); return }
    ChannelOutbox.sendVoice(context, channel.id, file, Wave.fromAmplitudes(amps.toList()), secs, replyNow.value)
    amps.clear()
    onCancelReply()
}
