/*
 * Shows a modal card for editing a video's title, description and attached files, and passes the
 * result to the spec's save callback. All local state is remembered under the spec, so a different
 * spec object resets every field, and a launched load may then replace the files, notice and
 * add-confirmation with the server's values. Adding and removing files go through the spec's
 * attach and detach calls, each returning the whole new file list; when detach is absent, a
 * removal only changes the local list that save sends back. One busy flag, shared by add, remove
 * and save, disables the controls and blocks closing while a request runs.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.channel.ConfirmDialog
import com.lanvinix.marketpulse.v6.channel.ConfirmText
import com.lanvinix.marketpulse.v6.edit.RichTextState
import com.lanvinix.marketpulse.v6.net.NetStatus
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.launch

/**
 * The edit card for a video ([VideoEditSpec]): title, caption, the attached files and the save
 * with its spinner text and inline error. [onClose] runs after a save or on cancel.
 */
@Composable
fun VideoEditSheet(spec: VideoEditSpec, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fs = spec.filesSpec
    var title by remember(spec) { mutableStateOf(spec.title) }
    val body = remember(spec) { RichTextState(spec.body, spec.entities) }
    // With no filesSpec the list is empty and the whole file section below is skipped.
    var files by remember(spec) { mutableStateOf(fs?.files.orEmpty()) }
    // The filesSpec notice wins over the spec's own notice when both are present.
    var notice by remember(spec) { mutableStateOf(fs?.notice ?: spec.notice) }
    // Set only by the load; while it is non-null, a new pick waits in pendingPick for the dialog
    // at the end instead of uploading at once.
    var confirmOnAdd by remember(spec) { mutableStateOf<ConfirmText?>(null) }
    var pendingPick by remember(spec) { mutableStateOf<List<Docs.Picked>?>(null) }
    var busy by remember(spec) { mutableStateOf(false) }
    var error by remember(spec) { mutableStateOf<String?>(null) }
    // The row read from the server replaces the cached files, notice and confirmation.
    LaunchedEffect(spec) {
        // Nothing is loaded when there is no filesSpec or it has no load call; on an error the
        // cached files stay and only the message shows.
        val r = fs?.load?.invoke() ?: return@LaunchedEffect
        when (r) {
            is Api.Result.Ok -> { files = r.data.files; notice = r.data.notice ?: notice; confirmOnAdd = r.data.confirmOnAdd }
            is Api.Result.Err -> error = r.message
        }
    }
    // Uploads the picked files one by one and attaches each under one group id, so several files
    // picked together announce once.
    val addFiles: (List<Docs.Picked>) -> Unit = { picked ->
        val attach = fs?.attach
        if (attach != null && picked.isNotEmpty()) {
            busy = true
            error = null
            scope.launch {
                // Worked out once for the whole batch, before any upload starts.
                val gid = VideoEdit.groupIdOf(picked)
                for (p in picked) {
                    val up = Api.uploadDoc(context, p.uri, p.name, p.size)
                    // An upload failure is passed through as the result, so both failure kinds end
                    // in the same error branch.
                    val r = if (up is Api.Result.Ok) attach(up.data, gid) else up as Api.Result.Err
                    // Each attach returns the full list, so files tracks the server after every
                    // step; the first failure stops the loop and files attached before it stay
                    // attached.
                    when (r) {
                        is Api.Result.Ok -> files = r.data
                        is Api.Result.Err -> { error = NetStatus.friendly(r.message); break }
                    }
                }
                // Reached after a break as well, so a failed batch still re-enables the card.
                busy = false
            }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val picked = uris.map { Docs.info(context, it) }
        // A cancelled picker returns no URIs, and nothing changes.
        if (picked.isEmpty()) return@rememberLauncherForActivityResult
        if (confirmOnAdd != null) pendingPick = picked else addFiles(picked)
    }
    // A live spec detaches on the server; otherwise the file only leaves the list sent on save.
    val removeFile: (AttachedFile) -> Unit = { f ->
        val detach = fs?.detach
        if (detach == null) files = files - f
        else {
            busy = true
            error = null
            scope.launch {
                // On success the server's list replaces the local one; on failure the file stays
                // listed.
                when (val r = detach(f)) {
                    is Api.Result.Ok -> files = r.data
                    is Api.Result.Err -> error = NetStatus.friendly(r.message)
                }
                busy = false
            }
        }
    }
    // The field callbacks already cut typed text at the maximum, so this mainly catches a starting
    // title or body that is already too long, e.g. a non-editable 120-character title with
    // titleMax 100 disables save.
    val overLimit = title.trim().length > spec.titleMax || body.text.trim().length > spec.bodyMax
    val save: () -> Unit = {
        busy = true
        error = null
        scope.launch {
            // Text and entities are read from the rich text state here, not from the field's raw
            // value.
            val c = body.content()
            // A kept list equal to fs.files also goes back as null, so an add-then-remove of the
            // same file sends no list.
            val result = VideoEditResult(
                title = title.trim(),
                description = c.text,
                entities = c.entities,
                // Only a list kept in the card (no detach on the server) goes back with the save.
                files = if (fs != null && fs.detach == null && files != fs.files) files else null,
                textChanged = title.trim() != spec.title.trim() || c.text != spec.body.trim(),
            )
            // A null return means success; any string is shown as the inline error and the card
            // stays open.
            val err = spec.onSave(result)
            busy = false
            // onClose runs before onDone.
            if (err == null) { onClose(); spec.onDone() } else error = err
        }
    }

    // While busy, back is ignored, so a running request can't lose its card.
    BackHandler { if (!busy) onClose() }
    // A tap on the dim backdrop closes the card unless busy; the card has its own pointer handler.
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000))
            .pointerInput(Unit) { detectTapGestures(onTap = { if (!busy) onClose() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.sheet)
                .pointerInput(Unit, VideoEditTapHandler)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            T(spec.heading, tg(18f, FontWeight.Bold))
            notice?.let { T(it, tg(13f, color = TgC.text2, lineHeight = 20f)) }
            T(tr("عنوان", "Title"), tg(13f, FontWeight.SemiBold, TgC.text2))
            if (spec.titleEditable) {
                // take cuts a paste as well: 150 characters pasted with titleMax 100 keep the
                // first 100.
                EditField(title, { title = it.take(spec.titleMax) }, !busy, singleLine = true)
            } else {
                T(title, tg(15f))
            }
            T(tr("توضیح", "Description"), tg(13f, FontWeight.SemiBold, TgC.text2))
            // The edit is copied into the existing value, so the state's selection is carried with
            // the new text; the field is disabled while busy or when the body is not editable.
            EditField(
                body.value.text,
                { body.onValueChange(body.value.copy(text = it.take(spec.bodyMax))) },
                !busy && spec.bodyEditable,
                singleLine = false,
            )
            if (fs != null) {
                files.forEach { f ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The first-strong isolate and pop-isolate marks keep a right-to-left or
                        // left-to-right name from reordering the size that follows it.
                        T("\u2068${f.name}\u2069 \u00b7 ${Fa.bytes(f.sizeBytes)}", tg(14f), Modifier.weight(1f), maxLines = 1)
                        T(
                            tr("حذف", "Remove"), tg(14f, FontWeight.Bold, Pal.red),
                            Modifier.clip(RoundedCornerShape(10.dp)).press(enabled = !busy) { removeFile(f) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                // Only when canAttach is set does the add control appear; removal is offered for
                // every file regardless.
                if (fs.canAttach) {
                    T(
                        tr("افزودن فایل", "Add file"), tg(15f, FontWeight.Bold, accent),
                        Modifier.clip(RoundedCornerShape(10.dp))
                            .press(enabled = !busy) { picker.launch(Docs.PICKER_TYPES) }
                            .padding(vertical = 6.dp),
                    )
                }
            }
            error?.let { T(it, tg(13.5f, color = Pal.red)) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            ) {
                T(
                    tr("انصراف", "Cancel"), tg(15.5f, FontWeight.Bold, accent),
                    Modifier.clip(RoundedCornerShape(10.dp)).press(enabled = !busy) { onClose() }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
                // The label turns to the saving text while busy and greys out when busy or over a
                // limit, matching when the press is disabled.
                T(
                    if (busy) tr("در حال ذخیره…", "Saving…") else spec.saveLabel,
                    tg(15.5f, FontWeight.Bold, if (busy || overLimit) TgC.text3 else accent),
                    Modifier.clip(RoundedCornerShape(10.dp)).press(enabled = !busy && !overLimit) { save() }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
    }
    // Adding files to a published video asks first, since it notifies the members.
    val c = confirmOnAdd
    val picked = pendingPick
    // Both values must be set; confirmOnAdd itself is never cleared here, so every later pick asks
    // again.
    if (c != null && picked != null) {
        ConfirmDialog(c.title, c.text, c.confirmLabel, danger = false,
            onConfirm = { pendingPick = null; addFiles(picked) },
            onDismiss = { pendingPick = null })
    }
}

/** A plain text field on the card's inner background. */
@Composable
private fun EditField(value: String, onChange: (String) -> Unit, enabled: Boolean, singleLine: Boolean) {
    // Multi-line fields get at least 96 dp of height; single-line ones size to their text.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        singleLine = singleLine,
        textStyle = tg(15f),
        modifier = Modifier.fillMaxWidth().heightIn(min = if (singleLine) 0.dp else 96.dp)
            .clip(RoundedCornerShape(12.dp)).background(Pal.inner).padding(12.dp),
    )
}
