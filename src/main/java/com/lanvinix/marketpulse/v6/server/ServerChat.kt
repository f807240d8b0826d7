/*
 * Draws a server channel's chat screen and its input bar. ServerChat opens the channel in
 * ChannelStore, then shows either the lock plans card or one list that joins the store's sent
 * messages with the outbox's pending ones. The edit and reply targets live in ServerChat and are
 * shared by the per-message menus and Composer, so picking edit or reply in a menu fills the input
 * bar. Composer holds the rich text state, the recorder, the permission and content launchers, and
 * two bottom menus, one for attaching and one for silent sending.
 */
package com.lanvinix.marketpulse.v6.server

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.channel.msgBubble
import com.lanvinix.marketpulse.v6.channel.msgGestures
import com.lanvinix.marketpulse.v6.channel.openMsgMenu
import com.lanvinix.marketpulse.v6.channel.rememberMsgTarget
import com.lanvinix.marketpulse.v6.chats.BottomMenu
import com.lanvinix.marketpulse.v6.edit.rememberRichTextState
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.Job

/**
 * The body of a server channel's chat ([chatId] is "ch:<id>"): its plans while it is locked,
 * otherwise its messages (the outbox's under them), live while open and marked read as they
 * show; a long press or tap on a message opens its menu, and who may post gets the composer.
 */
@Composable
fun ServerChat(vm: AppViewModel, chatId: String) {
    // removePrefix leaves an id without the prefix as it is, so "ch:42" and "42" both give "42".
    val id = chatId.removePrefix("ch:")
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so opening another channel cancels this effect and starts a new one. Both calls
    // run in one coroutine, so open finishes before pollWhileOpen starts.
    LaunchedEffect(id) {
        ChannelStore.open(ctx, scope, id)
        ChannelStore.pollWhileOpen(ctx, id)
    }
    // Nothing is drawn while the store has no channel for this id.
    val ch = ChannelStore.channel(id) ?: return
    // Either the channel's own flag or a true entry in lockedNow replaces the whole chat with the
    // plans card, and the composer is not shown.
    if (ch.locked || ChannelStore.lockedNow[id] == true) {
        Column(Modifier.fillMaxSize().padding(top = 24.dp)) { LockPlansCard(vm, ch) }
        return
    }
    val local = ChannelOutbox.of(id)
    // Deleted messages are dropped here, so they are neither shown nor counted by the read marker
    // below.
    val sent = ChannelStore.messages[id].orEmpty().filter { !it.deleted }
    // Each row pairs a message with its outbox item, or with null for a sent message. Pending rows
    // are built as messages from the user's id and always come after the sent ones.
    val rows = sent.map { it to null } + local.map { ChannelOutbox.messageOf(it, ChannelStore.myUserId) to it }
    // The newest seq shown counts as read.
    val top = sent.mapNotNull { it.seq }.maxOrNull()
    // This fires only when the highest seq changes. Messages without a seq are ignored, and if
    // none has one nothing is emitted. It runs in the view model's scope, not in this
    // composition's.
    LaunchedEffect(top) { top?.let { ReadMarker(ctx, vm.viewModelScope, ch).emit(it) } }
    // Keyed on id, so the edit and reply targets start empty for each channel. The menus set them,
    // and Composer reads and clears them.
    val editing = remember(id) { mutableStateOf<V6Channels.Message?>(null) }
    val replyTo = remember(id) { mutableStateOf<V6Channels.Message?>(null) }
    val focusTick = remember(id) { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Any change in row count jumps to the last row, for example from 9 rows to 10 it scrolls to
    // index 9. A deletion also triggers it.
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) listState.scrollToItem(rows.size - 1) }
    // The bubble's 17dp corner in pixels, so the menu's highlight matches the clipped shape.
    val radiusPx = with(LocalDensity.current) { 17.dp.toPx() }
    val probe = remember { TextWidthProbe() }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(10.dp)) {
            // A pending row is keyed by its outbox item's id and a sent row by its message id.
            // Keys must stay unique across both lists, as LazyColumn requires.
            items(rows.size, key = { i -> rows[i].second?.id ?: rows[i].first.id }) { i ->
                val (m, item) = rows[i]
                val target = rememberMsgTarget()
                val reply = m.replyTo?.let { r -> ReplyView(ch.title, r.text, r.deleted) {} }
                Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.CenterStart) {
                    Column(
                        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(17.dp)).background(TgC.bubble)
                            .msgBubble(target).msgGestures(target) { touch ->
                                openMsgMenu(target, touch, radiusPx,
                                    if (item != null) localMenuOf(ctx, vm, item)
                                    else menuOf(chatId, ch.canPost, vm, ch, editing, replyTo, focusTick, ctx, vm.viewModelScope, m))
                            },
                    ) {
                        // A pending edit in the outbox overrides the shown text and entities.
                        val edit = ChannelOutbox.editOf(m.id)
                        ServerBubbleContent(m, reply, item, vm, accent, ChannelOutbox.previewOf(m.id, m.clientId), scope, ctx,
                            ch.protectContent, edit?.text ?: m.text, edit?.entities ?: m.entities, tg(16f), probe, ForwardFocus, ch.canPost, edit)
                    }
                }
            }
            // This placeholder shows only when there are no sent and no pending rows.
            if (rows.isEmpty()) item(key = "empty") {
                T(tr("هنوز پیامی در این کانال نیست.", "No messages in this channel yet."), tg(14f, color = TgC.text3), Modifier.fillMaxWidth().padding(32.dp))
            }
        }
        if (ch.canPost) Composer(vm, ch, editing, replyTo)
    }
}

/** The input bar of a channel one may post in, with its attach menu (photo, file). */
@Composable
private fun Composer(
    vm: AppViewModel, ch: V6Channels.Channel,
    editing: androidx.compose.runtime.MutableState<V6Channels.Message?>,
    replyTo: androidx.compose.runtime.MutableState<V6Channels.Message?>,
) {
    val ctx = LocalContext.current
    val rich = rememberRichTextState()
    // Keyed on the target: choosing a message to edit loads its text and entities into the editor.
    // Setting it back to null leaves the editor as it is.
    LaunchedEffect(editing.value) { editing.value?.let { rich.reset(it.text, it.entities) } }
    val recorder = remember { VoiceRecorder(ctx) }
    // The permission is checked once, when remembered. After that only the launcher's result
    // changes it.
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted.value = it }
    val attachMenu = remember { mutableStateOf(false) }
    val sendMenu = remember { mutableStateOf(false) }
    // pickKind is set before each launch so the shared picker callback knows which kind to send.
    val pickKind = remember { mutableStateOf("image") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A cancelled pick gives a null uri and sends nothing. Otherwise the file goes out
            // with an empty caption, replying to the current target, and then the reply target is
            // cleared.
            ChannelOutbox.sendPicked(ctx, ch.id, pickKind.value, uri, "", emptyList(), replyTo.value)
            replyTo.value = null
        }
    }
    Box(Modifier.fillMaxWidth().padding(8.dp)) {
        // The composer is built and invoked at once. Its extra states are remembered here, so they
        // reset when Composer leaves the composition.
        ServerChannelScreenComposer42(
            rich, accent, recorder, vm, ctx, ch, replyTo, { replyTo.value = null }, editing.value,
            LocalSoftwareKeyboardController.current, LocalFocusManager.current, { editing.value = null },
            micPermission, rememberCoroutineScope(), remember { FocusRequester() }, remember { mutableStateOf(false) },
            remember { mutableStateOf(0L) }, remember { mutableFloatStateOf(0f) },
            remember { mutableStateOf(false) }, remember { mutableStateListOf<Int>() }, remember { mutableFloatStateOf(0f) },
            remember { mutableStateOf<Job?>(null) }, LocalLayoutDirection.current, attachMenu, sendMenu, micGranted,
        )()
    }
    if (attachMenu.value) BottomMenu(tr("پیوست", "Attach"), listOf(
        tr("عکس", "Photo") to { pickKind.value = "image"; picker.launch("image/*") },
        tr("فایل", "File") to { pickKind.value = "file"; picker.launch("*/*") },
    )) { attachMenu.value = false }
    if (sendMenu.value) BottomMenu(tr("ارسال", "Send"), listOf(
        tr("ارسال بی‌صدا", "Send silently") to {
            // A silent send takes the editor's content and sends it with silent = true, then
            // clears the editor and the reply target. The edit target is left unchanged.
            val c = rich.content()
            ChannelOutbox.sendText(ctx, ch.id, c.text, c.entities, replyTo.value, silent = true)
            rich.reset("", emptyList()); replyTo.value = null
        },
    )) { sendMenu.value = false }
}
