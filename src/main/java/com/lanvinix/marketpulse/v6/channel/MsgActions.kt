/*
 * Turns system-chat feed rows and video posts into plain-text summaries and message links, and
 * builds their long-press menus. rowSummary picks a summary builder by row type, and rowLink or
 * ChatLinks.systemItem builds the link. systemRowMenu and videoItemMenu capture these strings in
 * MsgMenuItem actions that copy, share, toggle pins through SysPins, or open an edit or confirm
 * sheet by assigning MsgUi.sheet. A successful save or delete reports through vm.showToast and
 * then reloads the feed, and the video list too after a delete. videoRowMenu attaches the video
 * menu to a composable row.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.net.V6MsgApi
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.DeleteTarget
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.basketShort
import com.lanvinix.marketpulse.v6.chats.signalKind
import com.lanvinix.marketpulse.v6.chats.sysProtectFor
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.video.VideoEdit
import kotlinx.coroutines.launch

/** Copies [text] to the clipboard and confirms with [done]; a failed copy is reported instead.
 *  Does nothing when no clipboard service is available. */
fun copyText(
    context: Context,
    text: String,
    toast: (String) -> Unit,
    done: String = L.t("متن کپی شد", "Text copied"),
) {
    // The safe cast gives null when the service is missing or of another type, and then the
    // function returns without any toast.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // runCatching turns any exception from setPrimaryClip into the failure toast rather than a
    // crash; "text" is only the clip's label.
    val ok = runCatching { cm.setPrimaryClip(ClipData.newPlainText("text", text)) }.isSuccess
    if (ok) toast(done) else toast(L.t("کپی ممکن نشد", "Could not copy"))
}

/** Opens the system share chooser for [text]. Returns false when it could not be started. */
fun shareText(context: Context, text: String): Boolean = runCatching {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // The context may not be an Activity, which is why FLAG_ACTIVITY_NEW_TASK is added; an
    // exception while starting the chooser makes the function return false.
    context.startActivity(
        Intent.createChooser(send, L.t("ارسال به…", "Share to…"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}.isSuccess

/** The trimmed message text, a blank line, then the link; an empty text is left out. */
fun shareBody(text: String, link: String?): String {
    val body = text.trim()
    // Example: text "  hi " with link "L" gives "hi\n\nL"; a blank text with a null link gives an
    // empty string.
    return listOfNotNull(body.ifEmpty { null }, link).joinToString("\n\n")
}

/**
 * Null, zero and negative amounts give null, so each caller's let block skips that line entirely.
 */
private fun rial(v: Double?): String? =
    if (v != null && v > 0) Fa.grp(v) + " " +
        L.t("ریال", "rial") else null

/** A Signals message as plain text, built from the fields of its feed item. */
fun signalSummary(vm: AppViewModel, row: FeedRow.Signal): String {
    val it = row.item
    val lines = ArrayList<String>()
    // The first line always holds the signal kind and symbol; every later line is optional.
    lines += signalKind(vm, row) + ": " + it.symbol
    val basket = vm.basketOf(it)
    // The basket line is added only when the item belongs to a basket.
    if (basket != RiskBasket.None) {
        lines += L.t("سبد ", "Basket: ") + basketShort(basket)
    }
    // Price lines depend on status: Bought shows the buy price, Sold shows buy and sell prices,
    // and Watchlist shows an entry range only if it has one.
    when (it.status) {
        ItemStatus.Bought -> rial(it.buyPriceRial)?.let {
            lines += L.t("خرید مدیر: ", "Manager buy: ") + it
        }
        ItemStatus.Sold -> {
            rial(it.buyPriceRial)?.let {
                lines += L.t("خرید مدیر: ", "Manager buy: ") + it
            }
            rial(it.sellPriceRial)?.let {
                lines += L.t("قیمت فروش: ", "Sell price: ") + it
            }
        }
        ItemStatus.Watchlist ->
            if (it.hasEntryRange) {
                lines += L.t("محدوده ورود: ", "Entry range: ") +
                    it.entryRangeText { n -> Fa.grp(n) } + " " +
                    L.t("ریال", "rial")
            }
    }
    // Stop loss and take profit are left out once an item is sold.
    if (it.status != ItemStatus.Sold) {
        rial(it.stopLossRial)?.let {
            lines += L.t("حد ضرر: ", "Stop loss: ") + it
        }
        rial(it.takeProfitRial)?.let {
            lines += L.t("حد سود: ", "Take profit: ") + it
        }
    }
    // The note comes last after an empty entry, which becomes a blank line when joined; a blank
    // note adds neither.
    it.note?.trim()?.takeIf { it.isNotEmpty() }?.let {
        lines += ""
        lines += it
    }
    // latinDigits runs once over the joined text, so it covers symbols, grouped prices and the
    // note alike.
    return latinDigits(lines.joinToString("\n"))
}

fun rowSummary(vm: AppViewModel, row: FeedRow): String = when (row) {
    is FeedRow.Signal -> signalSummary(vm, row)
    is FeedRow.Voice -> {
        val v = row.voice
        // A voice row whose text is null or blank falls back to a fixed label, for example "Market
        // voice" when audio is attached.
        latinDigits(v.text?.trim().orEmpty().ifEmpty {
            if (v.hasVoice) L.t("ویس بازار", "Market voice")
            else L.t("نکته بازار", "Market note")
        })
    }
    is FeedRow.Video -> videoSummary(row.video.title, row.video.description)
}

/** A video post as plain text: its title and description, each left out when empty. */
fun videoSummary(title: String, description: String?): String =
    latinDigits(
        listOfNotNull(title.trim().takeIf { it.isNotEmpty() }, description?.trim()?.takeIf { it.isNotEmpty() })
            .joinToString("\n")
    )

/** The message link for a system-chat row, built by [ChatLinks.systemItem]. */
fun rowLink(sys: SysChat, row: FeedRow): String {
    // Actions rows have no chat of their own and link under Signals.
    val anchor = if (sys == SysChat.Actions) SysChat.Signals else sys
    // The row's key serves as the message part of the link.
    return ChatLinks.systemItem(anchor.id, row.key)
}

/**
 * Adapts vm.showToast to the one-argument callback that copyText expects.
 */
private fun toastOf(vm: AppViewModel): (String) -> Unit = { m -> vm.showToast(m) }

/** Confirmation shown before saving a note whose text changed; null for an empty or unchanged text. */
private fun noteConfirm(previous: String?) = { text: String, _: List<TextEntity> ->
    if (text.trim().isEmpty() || text.trim() == (previous ?: "").trim()) null
    else ConfirmText(
        title = L.t("اعلان برای اعضا", "Members will be notified"),
        text = L.t(
            "متن یادداشت عوض شد. با ذخیره، همه اعضای VIP مثل هر نکته تازه اعلان می‌گیرند و پیامکش در دسته «تحلیل‌ها» می‌نشیند. فقط قالب (بولد، لینک و …) اعلان ندارد.",
            "The note text changed. Saving notifies every VIP member like any new note, and its SMS joins the analysis batch. Formatting-only changes send nothing.",
        ),
        confirmLabel = L.t("ذخیره و اعلان", "Save and notify"),
    )
}

/** The long-press menu of a system-chat message: copy, copy link and forward, plus pin, edit
 *  and delete for publishers. */
fun systemRowMenu(vm: AppViewModel, context: Context, sys: SysChat, row: FeedRow, pinChat: String?): List<MsgMenuItem> {
    // Summary and link are computed once when the menu is built, and every action captures these
    // values.
    val toast = toastOf(vm)
    val summary = rowSummary(vm, row)
    val link = rowLink(sys, row)
    // Protected chats offer no copy or forward of the message text.
    val protect = sysProtectFor(vm, sys)
    return buildList {
        // Copy is also omitted when the summary is blank.
        if (summary.isNotBlank() && !protect) this += MsgMenuItem(L.t("کپی", "Copy"), TgIcons.contentCopy) {
            copyText(context, summary, toast)
        }
        this += MsgMenuItem(L.t("کپی لینک", "Copy link"), TgIcons.link) {
            copyText(context, link, toast, L.t("لینک پیام کپی شد", "Message link copied"))
        }
        // Forward is never offered for video rows; it shares the summary followed by the link.
        if (!protect && row !is FeedRow.Video) this += MsgMenuItem(L.t("هدایت", "Forward"), TgIcons.forward) {
            if (!shareText(context, shareBody(summary, link))) {
                toast(L.t("برنامه‌ای برای ارسال پیدا نشد", "No app to share with"))
            }
        }
        // Non-publishers stop here and keep only the entries added above.
        if (!vm.isPublisher) return@buildList
        if (pinChat != null) {
            // Pin state is read when the menu is built, and the action sets the opposite value;
            // the slash marks the icon as Unpin.
            val pinned = row.key in SysPins.of(pinChat)
            this += MsgMenuItem(
                if (pinned) L.t("برداشتن سنجاق", "Unpin")
                else L.t("سنجاق کردن", "Pin"),
                TgIcons.keep, slash = pinned,
            ) { SysPins.set(context, vm.viewModelScope, pinChat, row.key, !pinned) { vm.showToast(it, false) } }
        }
        when (row) {
            is FeedRow.Signal -> {
                val item = row.item
                // Edit appears only when the item has a raw note.
                if (item.hasNoteRaw) this += MsgMenuItem(
                    L.t("ویرایش", "Edit"), TgIcons.edit,
                ) {
                    // Assigning MsgUi.sheet opens the sheet. save returns null on success or an
                    // error message for the sheet to show, and uploadChanged is false when only
                    // formatting changed, matching the wording of noteConfirm.
                    MsgUi.sheet = (MsgSheet.EditRich(
                        title = L.t("ویرایش یادداشت ", "Edit note: ") + item.symbol,
                        text = item.noteRaw ?: "",
                        entities = item.noteRawEntities,
                        confirmIf = noteConfirm(item.noteRaw),
                        allowEmpty = true,
                        save = { newText, newEntities ->
                            val uploadChanged = newText.trim() != ((item.noteRaw ?: "").trim())
                            when (val r = V6MsgApi.editSignalNote(context, item.id, newText, newEntities, uploadChanged)) {
                                is Api.Result.Ok -> {
                                    vm.showToast(L.t("یادداشت ذخیره شد", "Note saved"))
                                    // The feed is reloaded so the row shows the saved note.
                                    vm.refreshFeed(true); null
                                }
                                is Api.Result.Err -> r.message
                            }
                        },
                    ))
                }
                // openManage runs before askDelete, so the delete request is made with that row's
                // manage view open.
                this += MsgMenuItem(L.t("حذف", "Delete"), TgIcons.delete, danger = true) {
                    vm.openManage(row)
                    vm.askDelete(DeleteTarget.Whole(row))
                }
                this += MsgMenuItem(L.t("گزینه‌های بیشتر", "More options"), TgIcons.moreHoriz) {
                    // More options only opens the manage view and leaves further choices to it.
                    vm.openManage(row)
                }
            }
            is FeedRow.Voice -> {
                val v = row.voice
                this += MsgMenuItem(L.t("ویرایش", "Edit"), TgIcons.edit) {
                    // allowEmpty is true only when a voice or images remain, so a text-only note
                    // cannot be saved empty.
                    MsgUi.sheet = (MsgSheet.EditRich(
                        title = if (v.hasVoice) L.t("ویرایش متن ویس", "Edit voice caption")
                        else L.t("ویرایش نکته", "Edit note"),
                        text = v.text ?: "",
                        entities = v.textEntities,
                        allowEmpty = v.hasVoice || v.hasImages,
                        save = { newText, newEntities ->
                            val bodyChanged = newText.trim() != (v.text ?: "").trim()
                            when (val r = V6MsgApi.editMarketVoiceText(context, v.id, newText, newEntities, bodyChanged)) {
                                is Api.Result.Ok -> {
                                    vm.showToast(L.t("ذخیره شد", "Saved"))
                                    // Returning null after the refresh tells the sheet the save
                                    // succeeded.
                                    vm.refreshFeed(true); null
                                }
                                is Api.Result.Err -> r.message
                            }
                        },
                    ))
                }
                this += MsgMenuItem(L.t("حذف", "Delete"), TgIcons.delete, danger = true) {
                    vm.openManage(row)
                    vm.askDelete(DeleteTarget.Whole(row))
                }
                this += MsgMenuItem(L.t("گزینه‌های بیشتر", "More options"), TgIcons.moreHoriz) {
                    vm.openManage(row)
                }
            }
            is FeedRow.Video ->
                this += videoEditItem(vm, context, row.video.id, row.video.title, row.video.description)
        }
    }
}

/** The menu entry that opens the system edit sheet of a video. */
private fun videoEditItem(vm: AppViewModel, context: Context, id: String, title: String, description: String?) =
    MsgMenuItem(L.t("ویرایش", "Edit"), TgIcons.edit) {
        // A null description is passed to the edit sheet as an empty string.
        VideoEdit.openSystem(vm, context, id, title, description.orEmpty())
    }

/** The long-press menu of a video in its own section: play, copy and copy link, plus pin, edit
 *  and delete for publishers. */
fun videoItemMenu(vm: AppViewModel, context: Context, sysId: String, v: VideoItem): List<MsgMenuItem> {
    val toast = toastOf(vm)
    val share = videoSummary(v.title, v.description)
    // The link and the pin key use the same "video_<id>" form, matching the keys that row.key
    // gives video rows in the feed.
    val link = ChatLinks.systemItem(sysId, "video_${v.id}")
    return buildList {
        // Play is always the first entry.
        this += MsgMenuItem(L.t("پخش", "Play"), TgIcons.playArrow) { vm.openVideo(v) }
        // This menu has no Forward entry; Copy is hidden in protected sections.
        if (!sysProtectFor(vm, sysId)) this += MsgMenuItem(L.t("کپی", "Copy"), TgIcons.contentCopy) {
            copyText(context, share, toast)
        }
        this += MsgMenuItem(L.t("کپی لینک", "Copy link"), TgIcons.link) {
            copyText(context, link, toast, L.t("لینک پیام کپی شد", "Message link copied"))
        }
        if (vm.isPublisher) {
            val key = "video_${v.id}"
            // Pinned is read when the menu is built, and the tap sets the opposite.
            val pinned = key in SysPins.of(sysId)
            this += MsgMenuItem(
                if (pinned) L.t("برداشتن سنجاق", "Unpin")
                else L.t("سنجاق کردن", "Pin"),
                TgIcons.keep, slash = pinned,
            ) { SysPins.set(context, vm.viewModelScope, sysId, key, !pinned) { vm.showToast(it, false) } }
            this += videoEditItem(vm, context, v.id, v.title, v.description)
            this += MsgMenuItem(L.t("حذف", "Delete"), TgIcons.delete, danger = true) {
                // Delete first shows a confirm sheet; the trailing lambda runs only after it is
                // confirmed.
                MsgUi.sheet = (MsgSheet.Confirm(
                    title = L.t("حذف ویدیو", "Delete video"),
                    text = L.t(
                        "«${v.title}» برای همه از این کانال برداشته می‌شود و برنمی‌گردد. فایل ویدیو روی هاست دانلود دست نمی‌خورد.",
                        "\"${v.title}\" will be removed from this channel for everyone. This cannot be undone. The video file on the download host is kept.",
                    ),
                    confirmLabel = L.t("حذف", "Delete"),
                    danger = true,
                ) {
                    // The request runs in viewModelScope, so it continues after the sheet closes.
                    vm.viewModelScope.launch {
                        when (val r = V6MsgApi.deleteVideo(context, v.id)) {
                            is Api.Result.Ok -> {
                                vm.showToast(L.t("ویدیو حذف شد", "Video deleted"))
                                // After a delete both the video list and the feed reload, since
                                // the video can appear in each.
                                vm.loadVideos(true); vm.refreshFeed(true)
                            }
                            is Api.Result.Err -> vm.showToast(r.message, false)
                        }
                    }
                })
            }
        }
    }
}

/** Gives a video row of the Daily or VIP-videos section its message bubble and long-press menu;
 *  without a section the modifier is returned unchanged. */
@Composable
fun Modifier.videoRowMenu(vm: AppViewModel, v: VideoItem, section: AppViewModel.VideoSection?): Modifier {
    // Without a section the row gets no bubble, gestures or menu.
    if (section == null) return this
    val context = LocalContext.current
    val target = rememberMsgTarget()
    // Offset of the menu from the touch point.
    val menuHop = with(LocalDensity.current) { 20.dp.toPx() }
    // The Daily section maps to the Daily chat, and every other section to VipVideos.
    val sysId = if (section == AppViewModel.VideoSection.Daily) SysChat.Daily.id else SysChat.VipVideos.id
    // The remember keys rebuild the callback when any input changes; videoItemMenu runs inside it
    // on each open, so pin state and publisher entries are current when the menu appears.
    val onOpenMenu = remember(target, menuHop, vm, context, sysId, v) {
        { o: Offset? -> openMsgMenu(target, o, menuHop, videoItemMenu(vm, context, sysId, v)) }
    }
    // The bubble modifier is applied first and the gesture handlers are chained after it on the
    // same target.
    return msgBubble(target)
        .msgGestures(target, onOpenMenu = onOpenMenu)
}
