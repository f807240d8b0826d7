/*
 * Draws the message composer bar for a channel screen: a rounded input row that shows either a
 * recording strip or a rich text field with an attach button, plus a 54dp action button on the
 * right. Every state holder is passed in by the caller, and this class only reads and writes those
 * holders. The action button is picked in this order: a locked recording gets a send button, a
 * blank draft outside edit mode gets the hold-to-record mic, and anything else gets a send or
 * save-edit button. A recording starts in the mic's onStart, and each path that ends one calls
 * stopRecording with send set to true or false.
 */
package com.lanvinix.marketpulse.v6.server

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.HoldToRecordButton
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.edit.RichTextField
import com.lanvinix.marketpulse.v6.edit.RichTextState
import com.lanvinix.marketpulse.v6.glass
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the composer's dependencies and shared state holders so that invoke can be called as a
 * composable. The only state it creates itself is the remembered interaction source of the send
 * button.
 */
internal class ServerChannelScreenComposer42(
    private val rich: RichTextState,
    private val accent: Color,
    private val recorder: VoiceRecorder,
    private val model: AppViewModel,
    private val context: Context,
    private val channel: V6Channels.Channel,
    private val replyNow: State<V6Channels.Message?>,
    private val onCancelReply: () -> Unit,
    private val editing: V6Channels.Message?,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onCancelEdit: () -> Unit,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val recScope: CoroutineScope,
    private val focus: FocusRequester,
    private val recording: MutableState<Boolean>,
    private val recStart: MutableState<Long>,
    private val cancelProgress: MutableFloatState,
    private val locked: MutableState<Boolean>,
    private val amps: SnapshotStateList<Int>,
    private val lockProgress: MutableFloatState,
    private val recJob: MutableState<Job?>,
    private val direction: LayoutDirection,
    private val attachMenu: MutableState<Boolean>,
    private val sendMenu: MutableState<Boolean>,
    private val micGranted: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // TopStart alignment lets the lock pill be aligned to TopEnd inside the same box and lifted
    // above the row, without taking up layout space in it.
    Box(contentAlignment = Alignment.TopStart) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
      ) {
        // weight(1f) gives this row all the width left after the 54dp action button and the 8dp
        // spacing, and the 54dp minimum height matches that button.
        Row(
          modifier =
            Modifier.weight(1f)
              .heightIn(min = 54.dp)
              .glass(27.dp)
              .padding(horizontal = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Reading recording.value here makes the row recompose when a recording starts or stops.
          // The strip replaces the text field and the attach button entirely.
          if (recording.value) {
            // The strip's cancel action ends the recording with send = false, the same call as the
            // mic's onCancel.
            RecordingStrip(
              startTime = recStart.value,
              cancelProgress = cancelProgress.value,
              locked = locked.value,
              onCancel = {
                stopRecording(
                  recorder,
                  model,
                  context,
                  channel,
                  amps,
                  recording,
                  locked,
                  lockProgress,
                  cancelProgress,
                  recJob,
                  recStart,
                  replyNow,
                  onCancelReply,
                  send = false,
                )
              },
              modifier = Modifier.weight(1f),
            )
          } else {
            HSpace(10.dp)
            // The focus requester is attached to this box, so a request on `focus` lands on the
            // field's container.
            Box(
              modifier = Modifier.weight(1f).padding(vertical = 14.dp).focusRequester(focus),
              contentAlignment = Alignment.CenterStart,
            ) {
              // The supplied direction overrides the layout direction only for the text field. The
              // action button and the attach button keep the ambient direction.
              CompositionLocalProvider(LocalLayoutDirection provides direction) {
                // The placeholder switches between edit and broadcast wording, and tr picks
                // between its Persian and English strings.
                RichTextField(
                  state = rich,
                  modifier = Modifier.fillMaxWidth(),
                  placeholder =
                    tr(
                      if (editing != null) "ویرایش پیام" else "پیام در کانال قدیمی…",
                      if (editing != null) "Edit message" else "Broadcast in channel…",
                    ),
                )
              }
            }
            // Edit mode hides the attach button and leaves a small gap in its place.
            if (editing == null) {
              // clearInput receives the keyboard controller and the focus manager before
              // attachMenu is set, so the input is dealt with before the menu flag flips.
              Box(
                modifier =
                  Modifier.size(44.dp)
                    .clip(CircleShape)
                    .press(
                      onClick = {
                        clearInput(keyboard, focusManager)
                        attachMenu.value = true
                      }
                    ),
                contentAlignment = Alignment.Center,
              ) {
                TgIcon(
                  TgIcons.attachFile,
                  TgC.icon,
                  24.dp,
                  contentDescription = tr("پیوست", "Attach"),
                )
              }
            } else {
              HSpace(6.dp)
            }
          }
        }
        // The check uses isNotBlank, so a whitespace-only draft such as "  \n" counts as empty and
        // the mic is shown instead of send.
        val canSend = rich.text.isNotBlank()
        // After the user has locked the recording, the hold gesture is over and the button becomes
        // a tap-to-send that calls stopRecording with send = true.
        if (recording.value && locked.value) {
          Box(
            modifier =
              Modifier.size(54.dp)
                .clip(CircleShape)
                .background(accent)
                .press(
                  onClick = {
                    stopRecording(
                      recorder,
                      model,
                      context,
                      channel,
                      amps,
                      recording,
                      locked,
                      lockProgress,
                      cancelProgress,
                      recJob,
                      recStart,
                      replyNow,
                      onCancelReply,
                      send = true,
                    )
                  }
                ),
            contentAlignment = Alignment.Center,
          ) {
            TgIcon(
              TgIcons.sendFill,
              Color.White,
              24.dp,
              contentDescription = tr("ارسال", "Send"),
            )
          }
        } else if (!canSend && editing == null) {
          // The mic appears only for a blank draft when nothing is being edited. It is enabled by
          // micGranted, and onNeedMic asks for RECORD_AUDIO through the caller's launcher. onLock
          // sets locked only while recording is still true. onLockProgress writes lp to
          // lockProgress, which feeds the pill, and cp to cancelProgress, which feeds the strip.
          HoldToRecordButton(
            enabled = micGranted.value,
            isRecording = recording.value,
            modifier = Modifier.size(54.dp),
            accent = accent,
            onNeedMic = {
              micPermission.launch(Manifest.permission.RECORD_AUDIO)
            },
            onStart = {
              val ok = recorder.start()
              if (ok) {
                // State is changed only after recorder.start() returns true. locked is reset and
                // the old amplitudes are cleared before the new sampling job begins, so a second
                // recording does not reuse the first one's lock or bars.
                recording.value = true
                locked.value = false
                amps.clear()
                // This wall-clock start time is read back as the strip's startTime.
                recStart.value = System.currentTimeMillis()
                // The job is stored in recJob, and recJob is passed to every stopRecording call.
                recJob.value =
                  recScope.launch { recordAmplitudes(amps, recorder, recording) }
              } else {
                // On failure recording stays false, so the composer stays in text mode and only a
                // toast is shown.
                model.showToast(L.t("میکروفن در دسترس نیست", "Microphone unavailable"), false)
              }
            },
            onLock = { if (recording.value) locked.value = true },
            onFinish = {
              stopRecording(
                recorder,
                model,
                context,
                channel,
                amps,
                recording,
                locked,
                lockProgress,
                cancelProgress,
                recJob,
                recStart,
                replyNow,
                onCancelReply,
                send = true,
              )
            },
            onCancel = {
              stopRecording(
                recorder,
                model,
                context,
                channel,
                amps,
                recording,
                locked,
                lockProgress,
                cancelProgress,
                recJob,
                recStart,
                replyNow,
                onCancelReply,
                send = false,
              )
            },
            onLockProgress = { lp, cp ->
              lockProgress.value = lp
              cancelProgress.value = cp
            },
          )
        } else {
          // The interaction source is remembered so that its state survives recomposition. It
          // exists only while this branch is composed.
          val sendSource = remember { MutableInteractionSource() }
          val sendIndication = ripple()
          Box(
            modifier =
              Modifier.size(54.dp)
                .clip(CircleShape)
                .background(accent)
                .combinedClickable(
                  interactionSource = sendSource,
                  indication = sendIndication,
                  onLongClick = {
                    if (editing == null && canSend) {
                      // A long press opens the send menu only for a non-empty new message. In edit
                      // mode, or with a blank draft, it does nothing.
                      clearInput(keyboard, focusManager)
                      sendMenu.value = true
                    }
                  },
                  onClick = {
                    if (editing != null) {
                      // The content is captured before rich.reset clears the field, so the edit
                      // call below still receives the typed text and entities.
                      val content = rich.content()
                      // An edit of a "text" message is dropped when its text is blank. For
                      // example, editing a text message to "   " does nothing, while a message of
                      // any other kind is saved even with blank text.
                      if (!(editing.kind == "text" && content.text.isBlank())) {
                        // Edit mode is left and the field is emptied first, and then the edit is
                        // queued with the captured text and entities for this channel id and
                        // message id.
                        onCancelEdit()
                        rich.reset("", emptyList())
                        ChannelOutbox.edit(
                          context,
                          channel.id,
                          editing.id,
                          content.text,
                          content.entities,
                        )
                      }
                    } else {
                      // Outside edit mode the tap goes to sendText together with the current reply
                      // target and the reply-cancel callback.
                      sendText(rich, context, channel, replyNow, onCancelReply)
                    }
                  },
                ),
            contentAlignment = Alignment.Center,
          ) {
            // The icon and its description follow editing: a check with "Save edit" while editing,
            // otherwise send.
            TgIcon(
              if (editing != null) TgIcons.checkFill else TgIcons.sendFill,
              Color.White,
              24.dp,
              contentDescription =
                if (editing != null) tr("ذخیره ویرایش", "Save edit") else tr("ارسال", "Send"),
            )
          }
        }
      }
        // Floating lock pill anchored above the mic.
        if (recording.value && !locked.value) {
          // The pill shows only while an unlocked recording is in progress. Once locked is set it
          // disappears, because the send button has taken over. Its progress is the lp value last
          // written by onLockProgress.
          LockPill(
            progress = lockProgress.value,
            m =
              Modifier.align(Alignment.TopEnd).padding(end = 5.dp).offset(y = (-78).dp),
          )
        }
    }
  }
}
