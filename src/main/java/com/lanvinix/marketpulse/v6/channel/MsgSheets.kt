/*
 * Renders the message action sheets and dialogs, and runs the save flow for rich-text edits.
 * MsgSheetHost picks a composable by sheet type and hands each one a close callback bound to that
 * sheet instance, so the callback clears MsgUi.sheet only while that instance is still current.
 * For rich edits, EditRichHost may first ask rich.confirmIf for a confirmation prompt. doSave then
 * runs rich.save in a coroutine, tracking busy and error state until it succeeds or fails.
 * ConfirmDialog serves both the standalone Confirm sheet and that edit confirmation step.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.edit.EditTextSheet
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.video.VideoEditSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Host that turns the current [MsgSheet] into UI. A sheet only closes itself
 * if it is still the active one (`closeSheet`).
 */
@Composable
fun MsgSheetHost(s: MsgSheet) {
    // For Confirm, the sheet is cleared before onConfirm runs, so any new sheet that onConfirm
    // opens stays in place.
    when (s) {
        is MsgSheet.EditRich -> EditRichHost(s) { closeSheet(s) }
        is MsgSheet.EditVideo -> VideoEditSheet(s.spec) { closeSheet(s) }
        is MsgSheet.Forward -> ForwardSheet(s.spec) { closeSheet(s) }
        is PinSheet -> PinConfirmDialog(s) { closeSheet(s) }
        is MsgSheet.Confirm -> ConfirmDialog(
            s.title, s.text, s.confirmLabel, s.danger,
            onConfirm = { closeSheet(s); s.onConfirm() },
            onDismiss = { closeSheet(s) },
        )
    }
}

private fun closeSheet(sheet: MsgSheet) {
    // Identity (===), not equality, decides whether to clear, so a late callback from a replaced
    // sheet never closes its successor.
    if (MsgUi.sheet === sheet) MsgUi.sheet = null
}

/** The edit sheet plus its save lifecycle: save spinner, inline error,
 * and an optional confirmation step. */
@Composable
private fun EditRichHost(rich: MsgSheet.EditRich, onClose: () -> Unit) {
    // This scope is cancelled when the host leaves composition, and any save still running is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // When non-null, this holds the text and entities captured when Save was tapped plus the
    // prompt; non-null also means the dialog is showing.
    var confirm by remember { mutableStateOf<Triple<String, List<TextEntity>, ConfirmText>?>(null) }
    // Back closes only when no confirm prompt is up.
    BackHandler(enabled = confirm == null) { if (!busy) onClose() }
    EditTextSheet(
        title = rich.title,
        initialText = rich.text,
        initialEntities = rich.entities,
        busy = busy,
        error = error,
        allowEmpty = rich.allowEmpty,
        onSave = letter@{ t, e ->
            if (busy) return@letter
            // A missing confirmIf or a null result both mean save immediately; a non-null
            // ConfirmText defers the save until the user confirms.
            val pending = rich.confirmIf?.invoke(t, e)
            if (pending != null) confirm = Triple(t, e, pending)
            else doSave(scope, { busy = it }, { error = it }, rich, onClose, t, e)
        },
        onCancel = letter@{ if (!busy) onClose() },
    )
    // Composed after the sheet so it draws on top; confirming saves exactly the text and entities
    // captured in the Triple.
    confirm?.let { (t, e, c) ->
        ConfirmDialog(c.title, c.text, c.confirmLabel, danger = false,
            onConfirm = {
                confirm = null
                doSave(scope, { busy = it }, { error = it }, rich, onClose, t, e)
            },
            onDismiss = { confirm = null })
    }
}

private fun doSave(
    scope: CoroutineScope, setBusy: (Boolean) -> Unit, setError: (String?) -> Unit,
    rich: MsgSheet.EditRich, onClose: () -> Unit, t: String, e: List<TextEntity>,
) {
    // busy is set synchronously before launching, so a second Save tap is rejected by the busy
    // check in onSave while this save is in flight.
    setBusy(true)
    setError(null)
    scope.launch {
        // save returns null on success or an error message otherwise; on error the sheet stays
        // open with the message shown inline so the user can retry.
        val err = rich.save(t, e)
        // busy is cleared on both outcomes, before either closing or showing the error.
        setBusy(false)
        if (err == null) onClose() else setError(err)
    }
}

/**
 * Centered confirmation dialog. Tapping the scrim or pressing back dismisses it.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    danger: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional content shown between the text and the buttons. */
    content: (@Composable () -> Unit)? = null,
) {
    BackHandler { onDismiss() }
    // The semi-transparent scrim covers the whole screen, and any tap that reaches it dismisses
    // the dialog.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        contentAlignment = Alignment.Center,
    ) {
        // The card is at most 380dp wide with 28dp side margins; its empty tap detector consumes
        // taps inside the card so they never reach the scrim's dismiss.
        Column(
            Modifier
                .padding(horizontal = 28.dp)
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                .padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 10.dp),
        ) {
            T(title, tg(18f, FontWeight.Bold))
            // Blank body text is skipped entirely, so a title-only dialog gets no extra 10dp gap.
            if (text.isNotBlank()) T(
                text, tg(15f, color = TgC.text2, lineHeight = 24f),
                Modifier.padding(top = 10.dp),
            )
            content?.invoke()
            // Buttons are right-aligned and 4dp apart, with Cancel placed before the confirm
            // button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                // Cancel calls onDismiss, the same as tapping the scrim or pressing back.
                T(
                    tr("انصراف", "Cancel"), tg(15.5f, FontWeight.Bold, accent),
                    Modifier.clip(RoundedCornerShape(10.dp)).press(onClick = { onDismiss() })
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
                // The confirm label turns red when danger is true and uses the accent color
                // otherwise.
                T(
                    confirmLabel, tg(15.5f, FontWeight.Bold, if (danger) Pal.red else accent),
                    Modifier.clip(RoundedCornerShape(10.dp)).press(onClick = { onConfirm() })
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
    }
}
