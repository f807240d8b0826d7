/*
 * Searches chats, feed rows, videos and published server-channel messages for one typed query,
 * either across the app or inside a single chat when a chat key is given. SearchScreen rebuilds
 * every result list from the view model and ChannelStore on each recomposition. Both the query and
 * each candidate text pass through norm, so letter variants, zero-width non-joiners and
 * surrounding spaces do not block a match. Feed, video and server matches become Hit values, which
 * are merged, sorted newest first and capped, while matching chat titles get their own section.
 * Tapping a result hides the keyboard and hands the hit to openHit, which dispatches on the hit
 * kind.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.ui.screens.actionRowsOf
import com.lanvinix.marketpulse.ui.screens.adviceRowsOf
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.buildSystemChats
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.isServerChat
import com.lanvinix.marketpulse.v6.server.serverChatItems
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * A null chatKey searches everything; a system-chat key resolves through SysChat.of; a server-chat
 * key has its "ch:" prefix stripped to get the channel id. A key that resolves to neither kind
 * gets no feed, video or server results, and chat titles are never searched while any key is set.
 */
@Composable
fun SearchScreen(vm: AppViewModel, chatKey: String? = null) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Holds the raw text as typed. The placeholder and the clear button react to it, but filtering
    // uses the normalized q, so input of only spaces shows the clear button while the body still
    // shows the hint.
    var query by remember { mutableStateOf("") }
    val sys = chatKey?.let { SysChat.of(it) }
    val serverChatId = chatKey?.takeIf { isServerChat(it) }?.removePrefix("ch:")
    val focus = remember { FocusRequester() }
    val kb = LocalSoftwareKeyboardController.current
    // Runs once, on first composition; runCatching ignores any failure from requestFocus, such as
    // the requester not yet being attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    val q = query.norm()

    // چت‌ها فقط بیرون از یک چت و فقط روی عنوان جست‌وجو می‌شوند.
    val hitsChats =
        if (q.isEmpty() || chatKey != null) emptyList()
        else (buildSystemChats(vm, ctx) + serverChatItems()).filter {
            it.title.norm().contains(q)
        }

    // منبع ردیف‌های فید: بیرون از چت یا در سیگنال‌ها → کل فید؛ در مشاوره/اقدام‌ها → ردیف‌های همان چت.
    val sourceRows = when {
        chatKey == null || sys == SysChat.Signals -> vm.feedRows
        sys == SysChat.Advice -> adviceRowsOf(vm)
        sys == SysChat.Actions -> actionRowsOf(vm)
        else -> emptyList()
    }
    // Feed results stay empty while vm.needsSubscription is true. Signal and Voice text is matched
    // after Rich.maskSpoilers. Outside a chat, a matching Voice row is attributed to Advice and a
    // Signal or Video row to Signals. This list is cut to the 100 newest by sortKey before it is
    // merged below.
    val hitsFeed =
        if (q.isEmpty() || vm.needsSubscription) emptyList()
        else sourceRows.mapNotNull { fr ->
            val hit = when (fr) {
                is FeedRow.Signal -> fr.item.symbol.norm().contains(q) ||
                    Rich.maskSpoilers(fr.item.note.orEmpty(), fr.item.noteEntities).norm().contains(q)
                is FeedRow.Voice -> Rich.maskSpoilers(fr.voice.text.orEmpty(), fr.voice.textEntities).norm().contains(q)
                is FeedRow.Video -> fr.video.title.norm().contains(q)
            }
            // چتِ مبدأ: چتِ جاری، وگرنه بر اساس نوع ردیف.
            if (hit) (sys ?: if (fr is FeedRow.Voice) SysChat.Advice else SysChat.Signals) to fr else null
        }.sortedByDescending { it.second.sortKey }.take(100)
    // Pairs each video with the system chat that owns it: both lists in global search, one list
    // inside VipVideos or Daily, and none inside any other chat.
    val videoPairs = when {
        chatKey == null -> vm.videosVip.map { SysChat.VipVideos to it } +
            vm.videosDaily.map { SysChat.Daily to it }
        sys == SysChat.VipVideos -> vm.videosVip.map { SysChat.VipVideos to it }
        sys == SysChat.Daily -> vm.videosDaily.map { SysChat.Daily to it }
        else -> emptyList()
    }
    // A video matches on its title, its description (null counts as empty) or any one of its
    // symbols.
    val hitsVideos =
        if (q.isEmpty()) emptyList() else videoPairs.filter { (_, v) ->
            v.title.norm().contains(q) ||
                v.description.orEmpty().norm().contains(q) ||
                v.symbols.any { it.norm().contains(q) }
        }
    // پیام‌های منتشرشدهٔ کانال‌های سرور (قفل‌نشده و بایگانی‌نشده).
    val hitsServer =
        if (q.isEmpty() || chatKey != null && serverChatId == null) emptyList()
        else ChannelStore.channels
            .filter { !it.locked && !it.archived && (serverChatId == null || it.id == serverChatId) }
            .flatMap { c ->
                (ChannelStore.messages[c.id].orEmpty())
                    .mapNotNull { m ->
                        if (m.seq == null || m.publishedAt == null ||
                            m.deleted || m.kind == "service") return@mapNotNull null
                        // Inside a system chat this search is skipped. Inside a server chat only
                        // that channel is searched, and locked or archived channels are always
                        // excluded. Only messages with both seq and publishedAt that are not
                        // deleted and not of kind "service" get this far. The masked text is kept
                        // in the hit for display.
                        val text = Rich.maskSpoilers(m.text, m.entities)
                        // A message matches on its video title (empty unless kind is "video"), its
                        // spoiler-masked text or its media name.
                        val hit = videoTitleOf(m).norm().contains(q) ||
                            text.norm().contains(q) ||
                            m.media?.name.orEmpty().norm().contains(q)
                        // Server hits are not capped here. The merged list sorts by ms with null
                        // taken as 0, so undated hits sink to the end, and then keeps only the
                        // first 100.
                        if (hit) Hit.Server(c, m, text) else null
                    }
            }
    // فید + ویدیو + سرور؛ مرتب نزولی بر اساس زمان و سقف 100.
    val hits = (hitsFeed.map { (c, r) -> Hit.Feed(c, r) } +
        hitsVideos.map { (c, v) -> Hit.Video(c, v) } +
        hitsServer)
        .sortedByDescending { it.ms ?: 0L }
        .take(100)
    // Used in the placeholder. It falls back to plain "Search" when there is no system chat and no
    // channel with that id is found.
    val chatName = sys?.let { sysName(it) } ?: serverChatId?.let { ChannelStore.channel(it)?.title }

    Column(Modifier.fillMaxSize().background(TgC.bg)) {
        // ── نوارِ جست‌وجو ──
        Row(
            Modifier.fillMaxWidth().safeTopPadding().height(60.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(48.dp).clip(CircleShape)
                    .press { nav.popAnimated(scope) },
                contentAlignment = Alignment.Center,
            ) {
                // Shows the forward arrow when L.isFa, matching right-to-left reading.
                TgIcon(if (L.isFa) TgIcons.arrowForward else TgIcons.arrowBack, TgC.text,
                    contentDescription = tr("برگشت", "Back"))
            }
            Box(Modifier.weight(1f).padding(horizontal = 6.dp), contentAlignment = Alignment.CenterStart) {
                // Composed before the text field in the same Box, so the field draws over it. It
                // disappears as soon as the raw query is non-empty.
                if (query.isEmpty()) T(
                    when {
                        chatName != null -> tr("جست\u200cوجو در «$chatName»", "Search in «$chatName»")
                        else -> tr("جست\u200cوجو", "Search")
                    },
                    tg(18f, color = TgC.text3),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // ImeAction.Search only sets the keyboard's action button. No keyboardActions
                // handler is given, because results already update on every keystroke.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    textStyle = tg(18f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    cursorBrush = SolidColor(accent),
                )
            }
            // Clearing sets query to "", which also switches the body back to the hint.
            if (query.isNotEmpty()) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .press { query = "" },
                    contentAlignment = Alignment.Center,
                ) { TgIcon(TgIcons.close, TgC.icon, contentDescription = tr("پاک کردن", "Clear")) }
            }
        }
        Box(Modifier.fillMaxWidth().height(0.6.dp).background(TgC.sep))
        NowPlayingBar(Modifier.padding(horizontal = 12.dp))

        // Branches on the normalized q, not the raw query.
        if (q.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.TopCenter) {
                T(
                    if (chatKey != null)
                        tr("نام نماد، عنوان یا بخشی از متن یک پیام همین کانال را بنویسید.",
                            "Type a symbol, a title or words from a post in this channel.")
                    else
                        tr("نام نماد، نام کانال، عنوان ویدیو یا بخشی از متن یک نکته را بنویسید.",
                            "Type a symbol, a channel name, a video title or words from a note."),
                    tg(15f, lineHeight = 24f, color = TgC.text2),
                    Modifier.padding(top = 24.dp),
                )
            }
        } else {
            // Item keys must be unique across every section. Headers use fixed keys, and chat rows
            // prefix their ids with "c:".
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                if (hitsChats.isNotEmpty()) {
                    item(key = "h-chats") { SectionHeader(tr("گفت\u200cوگوها", "Chats")) }
                    items(hitsChats.size, key = { "c:${hitsChats[it].id}" }) {
                        // SearchItemContent returns a lambda, which is invoked here with the item
                        // scope and the row index.
                        SearchItemContent(hitsChats, kb, vm)(this, it)
                    }
                }
                if (hits.isNotEmpty()) {
                    item(key = "h-msgs") { SectionHeader(tr("پیام\u200cها", "Messages")) }
                    // The time is empty when ms is null, and ResultRow then leaves out the time
                    // text.
                    items(hits, key = { it.key }) { h ->
                        ResultRow(
                            avatar = { HitAvatar(h) },
                            title = h.title,
                            body = h.snippet(vm),
                            time = h.ms?.let { DateFmt.chatTime(it) }.orEmpty(),
                            onClick = {
                                kb?.hide()
                                openHit(h, vm, nav)
                            },
                        )
                    }
                }
                // The empty state needs both sections empty. Feed, video and server matches all
                // end up in hits, so checking these two covers everything.
                if (hitsChats.isEmpty() && hits.isEmpty()) {
                    // حالتِ خالی
                    item(key = "none") {
                        Box(Modifier.fillMaxSize().padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
                            T(tr("نتیجه\u200cای یافت نشد", "No results"), tg(16f, color = TgC.text2))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Gives the media title only for kind "video". Any other kind, or missing media, gives "", which
 * never contains the non-empty queries that callers search with.
 */
internal fun videoTitleOf(m: V6Channels.Message): String =
    m.media?.title?.takeIf { m.kind == "video" }.orEmpty()

/** یکتاسازی تازی/پارسی + صفر-عرضی + فاصلهٔ ابتدا/انتها. */
private fun String.norm(): String =
    latinDigits(this).replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200c", "")
        .trim().lowercase()

/** هدر بخش. */
@Composable private fun SectionHeader(text: String) {
    T(text, tg(14f, FontWeight.Bold, color = TgC.text2), Modifier.fillMaxWidth()
        .background(TgC.groupBg)
        .padding(horizontal = 16.dp, vertical = 7.dp))
}

/** ردیف نتیجه (آواتار + عنوان + زمان + متن یک‌خطی، تپ‌پذیر). */
@Composable internal fun ResultRow(
    avatar: @Composable () -> Unit, title: String, body: String, time: String,
    onClick: () -> Unit,
) {
    // The whole 68dp row is the tap target, so every result has the same height regardless of its
    // content.
    Row(
        Modifier.fillMaxWidth().press(onClick = onClick)
            .height(68.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        HSpace(12.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(title, tg(16f, FontWeight.Bold), Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                // The time appears only when present. Otherwise the weighted title takes the full
                // width.
                if (time.isNotEmpty()) T(time, tg(13f, color = TgC.text3))
            }
            // The body is clipped to one line with an ellipsis, so long message text never makes
            // the row taller.
            T(body, tg(14.5f, color = TgC.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** آواتار یک نتیجه، به نوع آن. */
@Composable private fun HitAvatar(h: Hit) = when (h) {
    is Hit.Feed -> SearchHitFeedAvatar(h)()
    is Hit.Server -> SearchHitServerAvatar(h)()
    is Hit.Video -> SearchHitVideoAvatar(h)()
}

/** نتیجه را باز می‌کند؛ صفحه‌کلید را صدازننده پیش‌تر بسته است. */
private fun openHit(h: Hit, vm: AppViewModel, nav: NavState) = when (h) {
    is Hit.Feed -> SearchOpenFeedAction(null, nav, h)()
    is Hit.Server -> SearchOpenServerAction(null, nav, h)()
    is Hit.Video -> SearchOpenVideoAction(null, h, vm, nav)()
}
