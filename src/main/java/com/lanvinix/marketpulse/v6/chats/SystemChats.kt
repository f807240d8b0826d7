package com.lanvinix.marketpulse.v6.chats

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.screens.actionRowsOf
import com.lanvinix.marketpulse.ui.screens.adviceRowsOf
import com.lanvinix.marketpulse.ui.screens.videoDoneKey
import com.lanvinix.marketpulse.ui.screens.videoRowsOf
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs

// The system chats of the chat list: one row each for Actions, Signals, Advice, the two video
// chats and Support, previewed by their newest message.

/** Built-in title of [c]: the title in the app language, and the English one as the fallback. */
fun sysTitles(c: SysChat): Pair<String, String> {
    val (fa, en) = when (c) {
        SysChat.Actions -> "اقدام‌های من" to "My actions"
        SysChat.Signals -> "سیگنال‌ها" to "Signals"
        SysChat.Advice -> "نکته و ویس" to "Notes and voices"
        SysChat.VipVideos -> "ویدیوهای VIP" to "VIP videos"
        SysChat.Daily -> "تحلیل روزانه" to "Daily analysis"
        SysChat.Support -> "پشتیبانی" to "Support"
    }
    return L.t(fa, en) to en
}

/** Built-in title of [c] in the app language. */
fun sysTitle(c: SysChat): String = sysTitles(c).first

/** Built-in avatar of [c]: the logo for Signals, a glyph on its own colours for the rest. */
fun sysAvatar(c: SysChat): AvatarSpec = when (c) {
    SysChat.Signals -> AvatarSpec.Logo
    SysChat.Actions -> AvatarSpec.Glyph(TgIcons.trendingUp, Color(0xFF9AD164), Color(0xFF6CB33A))
    SysChat.Advice -> AvatarSpec.Glyph(TgIcons.graphicEq, Color(0xFFFEBB5B), Color(0xFFF59E2B))
    SysChat.VipVideos -> AvatarSpec.Glyph(TgIcons.workspacePremiumFill, Color(0xFFB694F9), Color(0xFF8D6AF0))
    SysChat.Daily -> AvatarSpec.Glyph(TgIcons.smartDisplayFill, Color(0xFFFF845E), Color(0xFFF25C3B))
    SysChat.Support -> AvatarSpec.Glyph(TgIcons.ChatBubbleFill, Color(0xFF5CAFFA), Color(0xFF2F86E6))
}

/** Short basket name: "High" / "Medium" / "Low" in English, the label in Persian. */
fun basketShort(b: RiskBasket): String = when (b) {
    RiskBasket.High -> L.t("ریسک زیاد", "High risk")
    RiskBasket.Med -> L.t("ریسک متوسط", "Medium risk")
    RiskBasket.Low -> L.t("ریسک کم", "Low risk")
    RiskBasket.None -> L.t("بدون سبد", "No basket")
}

/** What a signal row says: buy, sell (part or all) or watch. */
fun signalKind(vm: AppViewModel, row: FeedRow.Signal): String {
    val it = row.item
    return when (it.status) {
        ItemStatus.Bought -> L.t("خرید", "Buy")
        ItemStatus.Sold -> if (it.isPartialSell) L.t("فروش بخشی", "Partial sell") else L.t("فروش", "Sell")
        ItemStatus.Watchlist -> if (it.isNearBuy) L.t("نزدیک خرید", "Near buy") else L.t("زیر نظر", "Watch")
    }
}

/** Epoch ms of a row, from its sort key; null when it has no readable date. */
fun rowTime(row: FeedRow): Long? = Jalali.epochOfIso(row.sortKey)

/** The list preview of a row: its kind word (or null), a media icon (or null) and one line of text. */
fun rowPreview(vm: AppViewModel, row: FeedRow): Triple<String?, ImageVector?, String> = when (row) {
    is FeedRow.Signal -> {
        val it = row.item
        val icon = when {
            it.hasVoice -> TgIcons.graphicEq
            it.hasImages -> TgIcons.image
            it.hasFiles -> TgIcons.attachFile
            else -> null
        }
        val note = Rich.maskSpoilers(it.note.orEmpty(), it.noteEntities).lineSequence().firstOrNull { l -> l.isNotBlank() }?.trim()
        Triple(signalKind(vm, row), icon, if (note != null) "${it.symbol} — $note" else it.symbol)
    }
    is FeedRow.Voice -> {
        val v = row.voice
        val icon = when {
            v.hasVoice -> TgIcons.graphicEq
            v.hasImages -> TgIcons.image
            v.hasFiles -> TgIcons.attachFile
            else -> null
        }
        val text = Rich.maskSpoilers(v.text.orEmpty(), v.textEntities).lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        Triple(null, icon, text ?: if (v.hasVoice) L.t("ویس بازار", "Market voice") else L.t("نکته بازار", "Market note"))
    }
    is FeedRow.Video -> Triple(null, TgIcons.videocam, row.video.title)
}

/** Rows of [rows] not yet seen on this device. */
fun unreadOf(context: Context, rows: List<FeedRow>): Int = rows.count { !SeenStore.isSeen(context, it.key) }

/** The chat-list rows of the system chats. The VIP chats are locked while the feed answers 403. */
fun buildSystemChats(vm: AppViewModel, context: Context): List<ChatItem> = SysChat.entries.map { c ->
    val rows: List<FeedRow> = when (c) {
        SysChat.Actions -> actionRowsOf(vm)
        SysChat.Signals -> vm.feedRows
        SysChat.Advice -> adviceRowsOf(vm)
        SysChat.VipVideos -> videoRowsOf(vm)
        SysChat.Daily, SysChat.Support -> emptyList()
    }
    // feedRows is newest first, so the first row is the preview.
    val last = rows.firstOrNull()
    val (kind, icon, text) = when {
        last != null -> rowPreview(vm, last)
        c == SysChat.Daily -> Triple(null, TgIcons.videocam, vm.videosDaily.firstOrNull()?.title.orEmpty())
        c == SysChat.Support -> Triple(null, null, vm.tickets.firstOrNull()?.let { "${it.subject} · ${it.statusLabel}" }
            ?: L.t("سوال یا مشکلی دارید؟ بنویسید", "A question or a problem? Write to us"))
        else -> Triple(null, null, "")
    }
    val time = when {
        last != null -> rowTime(last)
        c == SysChat.Daily -> vm.videosDaily.firstOrNull()?.publishedAt?.takeIf { it > 0 }
        c == SysChat.Support -> vm.tickets.firstOrNull()?.let { Jalali.epochOfIso(it.updatedAt) }
        else -> null
    }
    val unread = when (c) {
        SysChat.Daily -> vm.videosDaily.count { !SeenStore.isSeen(context, videoDoneKey(it.id)) }
        SysChat.Support -> vm.tickets.count { it.status == "ANSWERED" }
        else -> unreadOf(context, rows)
    }
    val locked = vm.needsSubscription && c != SysChat.Support && c != SysChat.Daily
    ChatItem(
        id = c.id,
        title = sysName(c),
        avatar = sysAvatarOf(c),
        previewKind = if (locked) null else kind,
        previewIcon = if (locked) null else icon,
        preview = if (locked) L.t("برای دیدن پیام‌ها اشتراک VIP لازم است", "A VIP subscription is needed to read this") else text,
        timeMs = time,
        unread = if (locked) 0 else unread,
        muted = V6Prefs.isMuted(c.id),
        pinned = false,
        locked = locked,
        folders = when (c) {
            SysChat.Actions, SysChat.Signals, SysChat.Advice -> setOf("signals")
            SysChat.VipVideos, SysChat.Daily -> setOf("videos")
            SysChat.Support -> emptySet()
        },
        // Actions and Signals always notify (ChatInfo: only Advice and the video chats can be muted).
        muteable = c == SysChat.Advice || c == SysChat.VipVideos || c == SysChat.Daily,
    )
}
