package com.lanvinix.marketpulse.ui.screens

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.AttachedFilesSection
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.components.SheetGrip
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Jalali
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.util.Fa

/**
 * Support sheet:
 *  • no open ticket → a thread list (subject + last update + status) with a "new message" button; tap a thread → it opens its dialogue.
 *  • open thread → message bubbles + a "reply" composer.
 *  • "new message / opinion" → subject, message and attached files.
 *  • header: "back" (closes the dialogue), the subject, the status.
 */
@Composable
fun SupportSheet(model: AppViewModel) {
    if (!model.supportOpen) return
    val accent = LocalAccent.current
    val isFeedback = model.supportIsFeedback
    val thread = model.openThread
    // Drafts are keyed on the sheet being open and on the feedback/support mode, so reopening the
    // sheet or switching mode starts from empty fields. The reply is keyed on the thread id, so
    // opening another thread clears it.
    var subject by rememberSaveable(model.supportOpen, isFeedback) { mutableStateOf("") }
    var message by rememberSaveable(model.supportOpen, isFeedback) { mutableStateOf("") }
    var reply by rememberSaveable(model.supportOpen, thread?.id) { mutableStateOf("") }
    // whether we're in the "new message" screen (vs the list).
    var composing by rememberSaveable(model.supportOpen, isFeedback) { mutableStateOf(false) }
    // Once the first load is done, an empty thread list opens straight into the composer (only once per opening).
    var jumped by rememberSaveable(model.supportOpen, isFeedback) { mutableStateOf(false) }
    // Keyed on the loading flag and list size so it re-checks as the first load finishes. Setting
    // `jumped` makes the empty-list jump into the composer happen at most once per opening, so
    // backing out of the form later does not reopen it.
    LaunchedEffect(model.ticketsLoading, model.tickets.size, jumped) {
        if (!jumped && !model.ticketsLoading) {
            jumped = true
            if (model.tickets.isEmpty()) composing = true
        }
    }
    // This also runs on first composition. The `> 0` guard skips the starting count of zero, so
    // only a real send clears the form and returns to the list.
    LaunchedEffect(model.supportSentCount) { if (model.supportSentCount > 0) { subject = ""; message = ""; composing = false } }

    // There are separate launchers for a new message and a reply, so picked files go to the list
    // that matches the form they were picked from.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) model.addSupportFiles(uris)
    }
    val replyPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) model.addReplyFiles(uris)
    }
    // Opens the system file picker; if the device has none, a toast says so.
    fun pickSupport() {
        // `launch` throws when no app can handle the document picker, so the failure is turned
        // into a toast instead of a crash.
        try { pickLauncher.launch(Docs.TICKET_PICKER_TYPES) }
        catch (e: Exception) { Log.w("SupportSheet", "مرورگر فایل باز نشد", e); model.showToast("مرورگر فایل روی این گوشی باز نشد", false) }
    }
    fun pickReply() {
        try { replyPickLauncher.launch(Docs.TICKET_PICKER_TYPES) }
        catch (e: Exception) { Log.w("SupportSheet", "مرورگر فایل باز نشد", e); model.showToast("مرورگر فایل روی این گوشی باز نشد", false) }
    }

    // This is true while either form is sending or files are uploading. It locks Back, the scrim,
    // the cancel and back buttons and the file pickers, so an in-flight request is not abandoned.
    val sending = model.supportSending || model.replySending || model.attachUploading
    // The sheet owns the Back key: Back steps out of a dialogue or the "new message" form, else closes the sheet.
    BackHandler(enabled = true) {
        if (sending) return@BackHandler // mid-send/upload — don't lose it
        when {
            thread != null -> model.closeTicket() // inside a dialogue → to the thread list
            // With no threads to return to, Back from the form falls through to closing the whole
            // sheet, the same as the cancel button.
            composing && model.tickets.isNotEmpty() -> composing = false // the "new message" form → back to the list (keeps the draft)
            else -> model.closeSupport() // the thread list / a still-loading list → close the sheet
        }
    }

    // A tap on the scrim closes the sheet only when nothing is being sent and every field is
    // blank, so a stray tap never throws away typed text.
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).tap(onClick = {
            if (!sending && subject.isBlank() && message.isBlank() && reply.isBlank()) model.closeSupport()
        }),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // the empty tap keeps taps on the sheet from reaching the scrim
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(Pal.sheet)
                .navigationBarsPadding().imePadding().tap(onClick = {})
                .padding(18.dp).verticalScroll(rememberScrollState()),
        ) {
            SheetGrip(Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(14.dp))

            // The branch order matters. An open thread wins over `composing`, so a thread opened
            // from the list shows even if the form flag is still set underneath.
            when {
                // ── inside a dialogue ──
                thread != null -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Pal.pill).then(if (sending) Modifier else Modifier.tap(onClick = { model.closeTicket() })).padding(horizontal = 12.dp, vertical = 7.dp)) {
                            T("بازگشت", vz(11.0, FontWeight.Bold, color = Pal.pillFg))
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            T(thread.subject, vz(13.0, FontWeight.ExtraBold), maxLines = 2)
                            Spacer(Modifier.height(3.dp))
                            T(thread.statusLabel, vz(10.5, FontWeight.Medium, color = Pal.muted2))
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    when {
                        // The loading text appears only while no messages are held yet. During a
                        // refresh, the messages already loaded stay on screen.
                        model.threadLoading && thread.messages.isEmpty() -> {
                            T("در حال دریافت گفت\u200cوگو…", vz(11.5, color = Pal.muted2))
                        }
                        thread.messages.isNotEmpty() -> {
                            thread.messages.forEach { msg ->
                                MessageBubble(isStaff = msg.isStaff, text = msg.text, createdAt = msg.createdAt, accent = accent)
                                // Attachments on this message.
                                if (msg.files.isNotEmpty()) {
                                    Spacer(Modifier.height(7.dp))
                                    AttachedFilesSection(model, msg.files)
                                }
                                Spacer(Modifier.height(9.dp))
                            }
                        }
                        else -> T("پیامی در این گفت\u200cوگو نیست.", vz(11.5, color = Pal.muted2))
                    }
                    // A closed thread gets no composer. Any reply text stays in state but cannot
                    // be sent from here.
                    if (thread.isClosed) {
                        Spacer(Modifier.height(6.dp))
                        T("این گفت\u200cوگو بسته شده است. برای موضوع تازه، پیام جدید بفرستید.", vz(11.0, lineHeight = 20.0, color = Pal.muted2))
                    } else {
                        Spacer(Modifier.height(6.dp))
                        // Input is cut to 2000 characters, so a long paste is truncated rather
                        // than rejected.
                        SheetField("پاسخ شما", reply, { reply = it.take(2000) }, minHeight = 92.dp)
                        Spacer(Modifier.height(12.dp))
                        // Picking and removing files are disabled while sending, so the file list
                        // cannot change under an upload in progress.
                        TicketFilePicker(model.replyFiles, enabled = !sending, onPick = ::pickReply) { model.removeReplyFile(it) }
                        Spacer(Modifier.height(12.dp))
                        // Upload is checked first, because files go up before the reply itself is
                        // sent.
                        val replyLabel = if (model.attachUploading) "در حال آپلود فایل\u200cها…" else if (model.replySending) "در حال ارسال…" else "ارسال پاسخ"
                        // A reply may be files only. Either non-blank text or at least one file
                        // enables the button.
                        SheetButton(replyLabel, !sending && (reply.isNotBlank() || model.replyFiles.isNotEmpty()), accent) { model.sendReply(reply) }
                    }
                }

                // ── writing a new message / opinion ──
                composing -> {
                    T(if (isFeedback) "نظر و پیشنهاد" else "پیام تازه به پشتیبانی", vz(15.0, FontWeight.ExtraBold))
                    Spacer(Modifier.height(6.dp))
                    T(
                        if (isFeedback) "هرچه به نظرتان می\u200cتواند بهتر شود این\u200cجا بنویسید. همه را می\u200cخوانیم و پاسخ همین\u200cجا می\u200cآید."
                        else "مشکلتان را بنویسید. پاسخ همین\u200cجا می\u200cآید و می\u200cتوانید ادامه بدهید.",
                        vz(11.5, lineHeight = 21.0, color = Pal.muted2),
                    )
                    Spacer(Modifier.height(16.dp))
                    // The subject is optional and cut to 80 characters.
                    SheetField("موضوع (اختیاری)", subject, { subject = it.take(80) }, singleLine = true)
                    Spacer(Modifier.height(12.dp))
                    SheetField(if (isFeedback) "نظر شما" else "شرح مشکل", message, { message = it.take(2000) }, minHeight = 130.dp)
                    Spacer(Modifier.height(14.dp))
                    TicketFilePicker(model.supportFiles, enabled = !sending, onPick = ::pickSupport) { model.removeSupportFile(it) }
                    // A send failure shows here and stays until the model clears it. The typed
                    // fields are kept.
                    model.supportError?.let { err ->
                        Spacer(Modifier.height(10.dp))
                        T(err, vz(11.5, color = Pal.red))
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // While sending, the tap modifier is dropped entirely rather than
                        // disabled, so repeated taps cannot queue duplicate sends.
                        Box(
                            Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                                .background(if (sending) Pal.pill else accent)
                                .then(if (sending) Modifier else Modifier.tap(onClick = { model.sendSupport(subject, message) })),
                            contentAlignment = Alignment.Center,
                        ) {
                            T(
                                if (model.attachUploading) "در حال آپلود فایل\u200cها…" else if (model.supportSending) "در حال ارسال…" else "ارسال",
                                vz(13.5, FontWeight.ExtraBold, color = if (sending) Pal.muted else Pal.ink),
                                maxLines = 1,
                            )
                        }
                        Box(
                            Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                                .then(if (sending) Modifier else Modifier.tap(onClick = { if (model.tickets.isNotEmpty()) composing = false else model.closeSupport() }))
                                .padding(horizontal = 20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            T("انصراف", vz(13.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1)
                        }
                    }
                }

                // ── the thread list + "new message" ──
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            T(if (isFeedback) "نظر و پیشنهاد" else "پشتیبانی", vz(15.0, FontWeight.ExtraBold))
                            Spacer(Modifier.height(5.dp))
                            T("گفت\u200cوگوهای شما — برای دیدن پاسخ و ادامه دادن، روی هرکدام بزنید.", vz(11.0, lineHeight = 20.0, color = Pal.muted2))
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Always enabled. Opening the form keeps any earlier draft, because the drafts
                    // are not keyed on `composing`.
                    SheetButton(if (isFeedback) "نوشتن نظر تازه" else "پیام تازه به پشتیبانی", true, accent) { composing = true }
                    Spacer(Modifier.height(14.dp))
                    when {
                        // As with messages, the loading text replaces only an empty list. A list
                        // already loaded stays visible and tappable during a refresh.
                        model.ticketsLoading && model.tickets.isEmpty() -> {
                            T("در حال دریافت…", vz(11.5, color = Pal.muted2))
                            Spacer(Modifier.height(10.dp))
                        }
                        model.tickets.isEmpty() -> {
                            T("هنوز گفت\u200cوگویی ندارید.", vz(11.5, color = Pal.muted2))
                            Spacer(Modifier.height(10.dp))
                        }
                        else -> model.tickets.forEach { t ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner).tap(onClick = { model.openTicket(t) }).padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    T(t.subject, vz(12.0, FontWeight.Bold), maxLines = 2)
                                    Spacer(Modifier.height(4.dp))
                                    T(Jalali.relative(t.updatedAt), vz(10.0, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
                                }
                                Spacer(Modifier.width(8.dp))
                                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (t.isClosed) Pal.pill else Pal.greenBgWeak).padding(horizontal = 9.dp, vertical = 5.dp)) {
                                    T(t.statusLabel, vz(9.5, FontWeight.Bold, color = if (t.isClosed) Pal.muted else Pal.green), maxLines = 1)
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

// Shared file picker for support — a new message or an open reply: a tappable drop box plus the list of picked files.
// Only the colors differ (blue accent when empty, soft green when files are attached).
@Composable
private fun TicketFilePicker(files: List<Docs.Picked>, enabled: Boolean, onPick: () -> Unit, onRemove: (Uri) -> Unit) {
    val accent = LocalAccent.current
    // The box style depends only on whether any file is picked. For example, with no files the
    // blue set is used; with one or more, the green set.
    val hasFiles = files.isNotEmpty()
    val box = if (hasFiles) Pal.greenBgWeak else accent.copy(alpha = 0.08f)
    val border = if (hasFiles) Pal.greenSoft else accent.copy(alpha = 0.45f)
    val chipBg = if (hasFiles) Pal.borderGreen else accent.copy(alpha = 0.18f)
    val chipFg = if (hasFiles) Pal.green else accent
    Column {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(box).border(1.dp, border, RoundedCornerShape(10.dp))
                .tap(onClick = onPick, enabled = enabled)
                .padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("", vz(14.0, color = Pal.body), maxLines = 1)
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    T(
                        if (hasFiles) "${Jalali.persianDigits(files.size.toLong())} از ${Jalali.persianDigits(Docs.MAX_TICKET_FILES.toLong())} فایل — تا ${Docs.MAX_TICKET_TOTAL_MB} مگابایت" else "افزودن فایل (تا ${Docs.MAX_TICKET_FILES} فایل، هر کدام تا ${Docs.MAX_TICKET_FILE_MB} مگابایت)",
                        vz(11.5, FontWeight.SemiBold, color = if (hasFiles) Pal.green else accent),
                    )
                    Spacer(Modifier.height(3.dp))
                    T(
                        "فایل\u200cهای بی\u200cخطر (عکس، صدا، ویدیو، PDF یا فایل\u200cهای فشرده) و دارای اعتبار — فایل\u200cهای اجرایی (apk، mp3dir — ارسال نمی\u200cشوند)",
                        vz(10.5, FontWeight.Medium, lineHeight = 19.0, color = Pal.muted2),
                    )
                    Spacer(Modifier.height(4.dp))
                    T("", vz(11.0, FontWeight.Bold, color = if (hasFiles) Pal.greenSoft else accent.copy(alpha = 0.45f)))
                }
                // The "change" chip only appears once files exist. Tapping anywhere on the box
                // still reopens the picker.
                if (hasFiles) {
                    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(chipBg).padding(horizontal = 9.dp, vertical = 8.dp)) {
                        T("تغییر", vz(9.5, FontWeight.Bold, color = chipFg))
                    }
                }
            }
        }
        if (hasFiles) {
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.inner).border(1.dp, Pal.borderGreen, RoundedCornerShape(10.dp)).padding(9.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Removal is by URI, so each row removes exactly the file it shows.
                files.forEach { p -> FilePickRow(p, enabled) { onRemove(p.uri) } }
            }
        }
    }
}

/** One picked file of [TicketFilePicker]: its name, its size and a remove button. */
@Composable
private fun FilePickRow(f: Docs.Picked, enabled: Boolean, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.tile)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the name take all the width the remove button leaves, so a long
        // name is cut with an ellipsis instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            T(f.name, vz(12.0, FontWeight.SemiBold, color = Pal.text), maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // A size of zero or less hides the size line instead of showing a zero.
            if (f.size > 0L) {
                Spacer(Modifier.height(3.dp))
                T(Fa.bytes(f.size), vz(9.5, color = Pal.muted2),
                    maxLines = 1)
            }
        }
        // Removal is keyed by the file's Uri, not its position in the list.
        Box(Modifier.clip(RoundedCornerShape(9.dp)).background(Pal.redBgWeak)
            .then(if (enabled) Modifier.tap { onRemove() } else Modifier)
            .padding(horizontal = 11.dp, vertical = 7.dp)) {
            T("حذف فایل", vz(10.5, FontWeight.Bold, color = Pal.red), maxLines = 1)
        }
    }
}

// A message bubble: green for the user, red for support/staff, each on its own side.
@Composable
private fun MessageBubble(isStaff: Boolean, text: String, createdAt: String?, accent: Color) {
    val bg = if (isStaff) Pal.redBgWeak else Pal.greenBgWeak
    val bd = if (isStaff) Pal.borderRed else Pal.borderGreen
    val txt = if (isStaff) Pal.redSoft else Pal.greenSoft
    // `Start` and `End` follow the layout direction. Under right-to-left layout, staff bubbles sit
    // on the right and the user's on the left.
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp), horizontalAlignment = if (isStaff) Alignment.Start else Alignment.End) {
        Column(
            Modifier
                .widthIn(max = 290.dp)
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = if (isStaff) 4.dp else 10.dp, bottomEnd = if (isStaff) 10.dp else 4.dp))
                .background(bg)
                .border(1.dp, bd, RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomStart = if (isStaff) 4.dp else 10.dp, bottomEnd = if (isStaff) 10.dp else 4.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            T(text, vz(12.0, color = txt, lineHeight = 22.0))
            Spacer(Modifier.height(5.dp))
            // When `createdAt` is null, only the sender label is shown, with no separator or time.
            T(
                (if (isStaff) "پشتیبانی نمونه" else "شما") + (createdAt?.let { " · " + Jalali.format(it) } ?: ""),
                vz(9.0, FontWeight.Medium, color = Pal.muted),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun CapitalSheet(vm: AppViewModel) {
    if (!vm.capitalEditorOpen) return
    val accent = LocalAccent.current
    // Keyed on capitalEditorOpen, so each time the editor opens the field restarts from the stored
    // capital, or empty when there is none.
    var input by rememberSaveable(vm.capitalEditorOpen) { mutableStateOf(vm.capital?.toString() ?: "") }
    // Back is swallowed while a save is running, so the sheet stays open until saveCapital
    // finishes.
    BackHandler(enabled = true) { if (!vm.capitalSaving) vm.closeCapitalEditor() }
    // Digits-only capital the user has typed.
    val capitalValue = input.filter { it.isDigit() }.toLongOrNull()
    // Tapping the scrim dismisses only an empty field, so a typed amount is not lost by a stray
    // tap.
    Box(
        Modifier.fillMaxSize().background(Pal.scrim)
            .tap { if (!vm.capitalSaving && input.isBlank()) vm.closeCapitalEditor() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap modifier absorbs touches on the sheet so they do not reach the scrim's
        // dismiss handler.
        Column(
            // verticalScroll keeps the content reachable on short displays;
            // imePadding lifts the sheet above the keyboard.
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet).navigationBarsPadding().imePadding()
                .tap {}.padding(18.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            T("سرمایه شما", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            T("کل پولی که برای این پورتفو کنار گذاشته‌اید، به تومان. با همین عدد کنار هر نماد می‌نویسیم چقدر از آن بخرید و چند سهم می‌شود.",
                vz(11.5, lineHeight = 21.0, color = Pal.muted2))
            Spacer(Modifier.height(16.dp))
            // Input is capped at 14 digits (at most 99,999,999,999,999), well under Long's
            // 19-digit range, so capitalValue never overflows to null.
            SheetField("سرمایه (تومان)", input, { c -> input = c.filter { it.isDigit() || "۰۱۲۳۴۵۶۷۸۹".contains(it) }.take(14) }, numeric = true)
            // The grouped preview appears only for a positive amount.
            if (capitalValue != null && capitalValue > 0) {
                Spacer(Modifier.height(8.dp))
                T("${Fa.grp(capitalValue.toDouble())} تومان", vz(12.5, FontWeight.ExtraBold, color = accent))
            }
            vm.capitalError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(11.5, color = Pal.red))
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Zero still enables Save, but an empty field does not, so a zero entry is how the
                // capital gets cleared.
                val saveOk = capitalValue != null && !vm.capitalSaving
                Box(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (saveOk) accent else Pal.pill)
                    .then(if (saveOk) Modifier.tap { vm.saveCapital(if (capitalValue!! > 0) capitalValue else null) } else Modifier),
                    contentAlignment = Alignment.Center) {
                    T(if (vm.capitalSaving) "در حال ذخیره…" else "ذخیره",
                        vz(13.5, FontWeight.ExtraBold, color = if (saveOk) Pal.ink else Pal.muted), maxLines = 1)
                }
                Box(Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(Pal.pill).tap { vm.closeCapitalEditor() }.padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center) {
                    T("انصراف", vz(13.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1)
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

// Labelled input box; numeric fields use a bold left-to-right style and the number keyboard.
@Composable
private fun SheetField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    singleLine: Boolean = false,
    numeric: Boolean = false,
    minHeight: Dp = 48.dp,
) {
    val accent = LocalAccent.current
    T(label, vz(11.0, FontWeight.Bold, color = Pal.muted))
    Spacer(Modifier.height(7.dp))
    // Clip and border share the same 14.dp shape so fill and outline line up; padding comes last
    // so text sits inside the border. heightIn sets only a floor, letting multi-line text grow the
    // box.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.input)
            .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The field is controlled: it shows only value, so a caller that ignores onChange leaves
        // the text unchanged. KeyboardType.Number only chooses the soft keyboard; pasted or
        // hardware input can still hold non-digits, so onChange must check them.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = singleLine,
            textStyle = (if (numeric) ltr(vz(13.0, FontWeight.Bold)) else vz(12.5, lineHeight = 22.0)),
            cursorBrush = SolidColor(accent),
            keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
