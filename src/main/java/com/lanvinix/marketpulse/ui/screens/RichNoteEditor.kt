/*
 * Two composables connect a rich-text note editor and its link dialog to AppViewModel.
 * RichNoteInput keeps a local TextFieldValue (text plus selection). It sends text edits to
 * vm.updateNote, format commands to the view model's clear, link and toggle methods, and pasted
 * spans through RichPaste.place into vm.addNoteEntities. A Link command records a request through
 * vm.openNoteLink. NoteLinkDialog shows while vm.noteLinkRequest is non-null and vm.sheetOpen is
 * true, and sends submit, remove and dismiss back to the view model.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.edit.RichEditorField
import com.lanvinix.marketpulse.v6.edit.RichFormat
import com.lanvinix.marketpulse.v6.edit.RichLinkDialog
import com.lanvinix.marketpulse.v6.edit.RichPaste

@Composable
fun RichNoteInput(
    vm: AppViewModel,
    placeholder: String,
    color: Color,
    textStyle: TextStyle,
    minHeight: Dp,
    maxHeight: Dp = 240.dp,
) {
    // متن محلی ویرایشگر؛ اگر متن یادداشت در ViewModel از بیرون تغییر کند، همگام می‌شود.
    val nv = remember { mutableStateOf(TextFieldValue(vm.note, TextRange(vm.note.length))) }
    val note = vm.note
    // When the local text differs from vm.note, the whole value is replaced and the selection is
    // lost. For example, an external note "abc" puts the caret at 3..3. Because onValueChange
    // stores nv before calling updateNote, this only fires if the view model's text ends up
    // different from what was typed.
    if (nv.value.text != note) nv.value = TextFieldValue(note, TextRange(note.length))
    // onValueChange calls updateNote only when the text changed, so selection-only moves never
    // reach the view model. A caret offset is passed only for a collapsed selection; a range
    // selection passes null.
    RichEditorField(
        value = nv.value,
        entities = vm.noteEntities,
        onValueChange = { v ->
            nv.value = v
            if (v.text != vm.note)
                vm.updateNote(v.text, if (v.selection.collapsed) v.selection.end else null)
        },
        onFormat = { f, s, e ->
            when (f) {
                // Plain and Link act on the s..e range through dedicated view-model calls. Any
                // other format toggles its type, and a format whose type is null does nothing.
                RichFormat.Plain -> vm.clearNoteFormat(s, e)
                RichFormat.Link -> vm.openNoteLink(s, e)
                else -> f.type?.let { vm.toggleNoteFormat(it, s, e) }
            }
        },
        accent = color,
        textStyle = textStyle,
        modifier = Modifier.fillMaxWidth(),
        linkOpen = vm.noteLinkRequest != null,
        refocusAllowed = vm.sheetOpen,
        onPasteFormat = { incoming, pasted, pastedEntities ->
            vm.addNoteEntities(
                RichPaste.place(
                    vm.note,
                    incoming,
                    pasted,
                    pastedEntities,
                ),
            )
        },
    ) { field ->
        // قاب فیلد: گردی، زمینه، حاشیه و حداقل/حداکثر ارتفاع؛ متن راهنما وقتی فیلد خالی است.
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(Pal.input)
                .border(1.dp, Pal.borderInput, RoundedCornerShape(13.dp))
                .padding(horizontal = 14.dp, vertical = 13.dp)
                .heightIn(min = minHeight, max = maxHeight),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            // The placeholder sits beneath the field in the same Box, is limited to one line, and
            // depends only on the local text being empty. propagateMinConstraints makes both
            // children at least minHeight tall.
            if (nv.value.text.isEmpty()) T(placeholder, textStyle.copy(color = Pal.muted3, fontWeight = FontWeight.Normal), maxLines = 1)
            field()
        }
    }
}

// دیالوگ ساخت پیوند برای یادداشت؛ فقط وقتی درخواست پیوند هست و ورق باز است نمایش داده می‌شود.
@Composable
fun NoteLinkDialog(vm: AppViewModel, color: Color) {
    // Both checks return before anything is drawn, so the dialog disappears as soon as either the
    // request or the open sheet goes away.
    val req = vm.noteLinkRequest ?: return
    if (!vm.sheetOpen) return
    RichLinkDialog(
        selected = req.selected,
        initialUrl = req.initialUrl,
        hasLink = req.hasLink,
        accent = color,
        onSubmit = vm::applyNoteLink,
        onRemove = vm::removeNoteLink,
        onDismiss = vm::closeNoteLink,
    )
}
