package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.channel.ChatLinks
import com.lanvinix.marketpulse.v6.channel.ForwardSpec
import com.lanvinix.marketpulse.v6.channel.ForwardTarget
import com.lanvinix.marketpulse.v6.channel.MsgMenuItem
import com.lanvinix.marketpulse.v6.channel.MsgSheet
import com.lanvinix.marketpulse.v6.channel.MsgUi
import com.lanvinix.marketpulse.v6.channel.copyText
import com.lanvinix.marketpulse.v6.channel.shareText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Delete entry that asks first, then deletes on the server in [appScope]. */
private fun deleteItem(vm: AppViewModel, appScope: CoroutineScope, ctx: Context, ch: V6Channels.Channel, m: V6Channels.Message) =
    MsgMenuItem(L.t("حذف", "Delete"), TgIcons.delete, danger = true) {
        MsgUi.sheet = MsgSheet.Confirm(
            title = L.t("حذف پیام", "Delete message"),
            text = L.t("این پیام برای همه اعضای کانال حذف می‌شود و برنمی‌گردد.", "This message will be deleted for every member. This cannot be undone."),
            confirmLabel = L.t("حذف", "Delete"),
            danger = true,
        ) { appScope.launch { deleteMessage(ctx, ch, m, vm) } }
    }

/** The long-press menu of a server message: reply, copy, copy link, plus edit and delete for admins. */
internal fun menuOf(
    chatId: String, isAdmin: Boolean, vm: AppViewModel, ch: V6Channels.Channel,
    editing: MutableState<V6Channels.Message?>, replyTo: MutableState<V6Channels.Message?>,
    focusTick: MutableIntState, ctx: Context, appScope: CoroutineScope, m: V6Channels.Message,
): List<MsgMenuItem> = buildList {
    val toast: (String) -> Unit = { vm.showToast(it) }
    // Replying is for those who may post; it takes the place of an edit in progress.
    if (ch.canPost) this += MsgMenuItem(L.t("پاسخ", "Reply"), TgIcons.arrowBack) {
        editing.value = null; replyTo.value = m; focusTick.intValue++
    }
    if (m.text.isNotBlank() && !ch.protectContent) this += MsgMenuItem(L.t("کپی", "Copy"), TgIcons.contentCopy) {
        copyText(ctx, m.text, toast)
    }
    m.seq?.let { seq ->
        this += MsgMenuItem(L.t("کپی لینک", "Copy link"), TgIcons.link) {
            copyText(ctx, ChatLinks.serverMessage(chatId, seq), toast, L.t("لینک پیام کپی شد", "Message link copied"))
        }
    }
    // Forwarding is to the other channels one may post in (or another app); a protected channel's
    // messages are not forwarded.
    if (!ch.protectContent && m.seq != null) this += MsgMenuItem(L.t("هدایت", "Forward"), TgIcons.forward) {
        MsgUi.sheet = MsgSheet.Forward(forwardSpec(ctx, ch, m))
    }
    if (!isAdmin) return@buildList
    this += MsgMenuItem(L.t("ویرایش", "Edit"), TgIcons.edit) {
        replyTo.value = null; editing.value = m; focusTick.intValue++
    }
    this += deleteItem(vm, appScope, ctx, ch, m)
}

/** What the forward sheet offers for [m]: the other channels one may post in, and sharing its text. */
private fun forwardSpec(ctx: Context, ch: V6Channels.Channel, m: V6Channels.Message) = ForwardSpec(
    preview = m.text,
    targets = ChannelStore.channels.filter { it.canPost && it.id != ch.id && !it.archived }
        .map { ForwardTarget(it.id, it.title, serverAvatar(it)) },
    allowShare = m.text.isNotBlank(),
    share = { shareText(ctx, m.text) },
    // Null when every target took it, else the first error.
    send = { ids -> ids.map { to -> (V6Channels.forward(ctx, ch.id, m.id, to) as? Api.Result.Err)?.message }.firstNotNullOfOrNull { it } },
)

/** The menu of an outbox item not yet on the server: retry when it failed, copy, and cancel. */
internal fun localMenuOf(ctx: Context, vm: AppViewModel, l: ChannelOutbox.Item): List<MsgMenuItem> = buildList {
    if (l.failed) this += MsgMenuItem(L.t("تلاش دوباره", "Retry"), TgIcons.refresh) { ChannelOutbox.retry(l) }
    if (l.text.isNotBlank()) this += MsgMenuItem(L.t("کپی", "Copy"), TgIcons.contentCopy) {
        copyText(ctx, l.text, { vm.showToast(it) })
    }
    this += MsgMenuItem(L.t("حذف", "Delete"), TgIcons.delete, danger = true) { ChannelOutbox.remove(l) }
}

/** The menu of a service line (joined, title changed, …): only admins may delete it. */
internal fun serviceMenuOf(
    isAdmin: Boolean, vm: AppViewModel, appScope: CoroutineScope, ctx: Context,
    ch: V6Channels.Channel, m: V6Channels.Message,
): List<MsgMenuItem> = if (isAdmin) listOf(deleteItem(vm, appScope, ctx, ch, m)) else emptyList()
