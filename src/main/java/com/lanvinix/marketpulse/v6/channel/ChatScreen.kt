/*
 * Turns a chat id into a screen, and for system chats lays out their feed rows as a list of
 * message bubbles. ChatScreen resolves the id with SysChat.of and draws the header. It then picks
 * the body in a fixed order: server chat, the subscription lock, the video chats, or SysChatList.
 * SysChatList chooses the rows and the section for that chat and keeps a focus key that scrolls
 * the list. It also marks the shown rows as seen after a delay, and runs a pinned bar whose index
 * steps through the pins of that chat.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.BubbleStyle
import com.lanvinix.marketpulse.ui.screens.LocalFeedBubble
import com.lanvinix.marketpulse.ui.screens.LockedScreen
import com.lanvinix.marketpulse.ui.screens.SignalsListItem
import com.lanvinix.marketpulse.ui.screens.VideosScreen
import com.lanvinix.marketpulse.ui.screens.actionRowsOf
import com.lanvinix.marketpulse.ui.screens.adviceRowsOf
import com.lanvinix.marketpulse.ui.screens.videoRowsOf
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.media.FeedVoiceQueue
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.ServerChat
import com.lanvinix.marketpulse.v6.chats.SecureWhile
import com.lanvinix.marketpulse.v6.chats.sysAvatarOf
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.chats.sysProtectFor
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The chat screen a system chat opens in: its header, and its messages over the wallpaper —
 * Actions (the trades of my baskets), Signals (the whole feed) and Advice (notes and voices) as
 * feed cards, the video chats as their video lists. While the feed answers 403 the VIP chats show
 * the locked screen. A long press on a message opens its menu; the list opens at [focusKey] (a
 * row key) when given.
 */
@Composable
fun ChatScreen(vm: AppViewModel, id: String, focusKey: String?) {
    val nav = LocalNav.current
    // A null result means the id is not a system chat: the header then strips a "ch:" prefix to
    // find a channel title, and the body goes to ServerChat.
    val sys = SysChat.of(id)
    if (sys == SysChat.Support) {
        // Support lives in its sheet, not in a chat.
        LaunchedEffect(Unit) { vm.openSupport(false); nav.pop() }
        return
    }
    // The protection applies only to system chats, with the flag sysProtectFor gives for that
    // chat.
    sys?.let { SecureWhile(sysProtectFor(vm, it)) }
    Box(Modifier.fillMaxSize().background(TgC.groupBg)) {
        // The wallpaper is drawn first in the Box, so the header and body column sit over it.
        Wallpaper(Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize()) {
            ChatHeader(vm, id, sys)
            // The branch order matters: server chats are tested first, so they never get the lock,
            // and the lock comes before the video branch. For example, Daily with
            // needsSubscription true skips the lock and falls to the videos branch, while
            // VipVideos is locked.
            when {
                sys == null -> ServerChat(vm, id)
                vm.needsSubscription && sys != SysChat.Daily -> LockedScreen(vm, Modifier.fillMaxSize())
                sys == SysChat.VipVideos || sys == SysChat.Daily -> {
                    val section = if (sys == SysChat.Daily) AppViewModel.VideoSection.Daily else AppViewModel.VideoSection.Vip
                    // Keyed on sys, so moving between VipVideos and Daily selects the other
                    // section and reloads; a plain recomposition does not reload.
                    LaunchedEffect(sys) {
                        vm.selectVideoSection(section)
                        vm.loadVideos()
                    }
                    VideosScreen(vm, Modifier.fillMaxSize(), section)
                }
                else -> SysChatList(vm, sys, focusKey)
            }
        }
    }
}

/** Back, the chat's avatar and name (tap: its info page), and search inside it. */
@Composable
private fun ChatHeader(vm: AppViewModel, id: String, sys: SysChat?) {
    val nav = LocalNav.current
    Row(
        Modifier.fillMaxWidth().background(TgC.bg).safeTopPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(TgIcons.arrowBack, { nav.pop() }, TgC.text, contentDescription = tr("بازگشت", "Back"))
        // weight(1f) gives the tappable title area all the width left between the back and search
        // buttons.
        Row(
            Modifier.weight(1f).press(onClick = { nav.push(Route.ChatInfo(id)) }).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (sys != null) ChatAvatar(id, sysAvatarOf(sys), 40.dp)
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                // Fallback chain: the system name, then the ChannelStore title for the id without
                // "ch:", then the bare id; for example "ch:abc" with no stored channel shows
                // "abc".
                T(sys?.let { sysName(it) } ?: ChannelStore.channel(id.removePrefix("ch:"))?.title ?: id.removePrefix("ch:"), tg(16f, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Server chats get an empty subtitle, which the check below then hides.
                val sub = when {
                    sys == null -> ""
                    vm.needsSubscription -> tr("اشتراک VIP لازم است", "VIP subscription needed")
                    else -> tr("کانال", "channel")
                }
                if (sub.isNotEmpty()) T(sub, tg(13f, color = TgC.text3), maxLines = 1)
            }
        }
        // Only system chats offer in-chat search.
        if (sys != null) CircleIconButton(TgIcons.search, { nav.push(Route.ChatSearch(id)) }, TgC.text, contentDescription = tr("جست‌وجو", "Search"))
    }
}

/** The feed rows of a system chat, newest first, as cards in message bubbles. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SysChatList(vm: AppViewModel, sys: SysChat, focusKey: String?) {
    val context = LocalContext.current
    // Each chat is paired with the section its cards render in; any chat not listed, Signals among
    // them, gets the whole feed with the All section.
    val (rows, section) = when (sys) {
        SysChat.Actions -> actionRowsOf(vm) to AppViewModel.SignalsSection.Actions
        SysChat.Advice -> adviceRowsOf(vm) to AppViewModel.SignalsSection.Advice
        SysChat.VipVideos -> videoRowsOf(vm) to AppViewModel.SignalsSection.Videos
        else -> vm.feedRows to AppViewModel.SignalsSection.All
    }
    FeedVoiceQueue(vm, sys.id, sys.id, rows)
    val listState = rememberLazyListState()
    // The accent colour is passed on as a Long for SignalsListItem.
    val accentArgb = accent.value.toLong()
    val radiusPx = with(LocalDensity.current) { 17.dp.toPx() }
    // Opens at the focused row once it is in the list; a link to this chat while it is open
    // (ChatFocus) moves there too.
    var focus by remember(sys) { mutableStateOf(focusKey) }
    val pendingFocus = ChatFocus.pending
    // The effect reruns whenever the pending value changes; a key for this chat id moves focus
    // there, and null leaves focus as it was.
    LaunchedEffect(pendingFocus) { ChatFocus.take(sys.id)?.let { focus = it } }
    // The index is -1 until the row is in the list, and it is recomputed on every composition.
    // With focus "x" and no rows, nothing scrolls; when rows load with "x" at 5, the effect
    // restarts and scrolls to 5. A newer row arriving on top makes it 6 and scrolls again.
    val focusIndex = rows.indexOfFirst { it.key == focus }
    LaunchedEffect(focusIndex) { if (focusIndex >= 0) listState.scrollToItem(focusIndex) }
    // Rows shown in an open chat count as seen, after a short look.
    LaunchedEffect(rows.size) {
        delay(800)
        rows.forEach { SeenStore.markSeen(context, it.key) }
    }
    // Pinned rows of this chat, shown one at a time; a tap steps to the next one and scrolls to it.
    val pins = SysPins.of(sys.id).mapNotNull { key -> rows.firstOrNull { it.key == key }?.let { key to it } }
    // remember(sys) starts every chat at its first pin.
    val pinIndex = remember(sys) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    PullToRefreshBox(isRefreshing = vm.refreshing, onRefresh = { vm.pullRefresh() }, modifier = Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalFeedBubble provides BubbleStyle(TgC.bubble, V6Prefs.bubbleSide == "left")) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = 10.dp, top = if (pins.isEmpty()) 8.dp else PinnedBarSpace + 8.dp, end = 10.dp, bottom = 96.dp),
            ) {
                // Row keys must be unique, since LazyColumn throws on duplicate keys; they also
                // let the list keep its place when rows are added.
                items(rows.size, key = { rows[it].key }) { i ->
                    val row = rows[i]
                    // One target per item, shared by the bubble modifier and the gesture handler,
                    // so the menu opens over this message.
                    val target = rememberMsgTarget()
                    Box(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).msgBubble(target).msgGestures(target) { touch ->
                            openMsgMenu(target, touch, radiusPx, systemRowMenu(vm, context, sys, row, sys.id))
                        },
                    ) { SignalsListItem(rows, rows, section, vm, accentArgb, listState)(this@items, i) }
                }
                // While the feed is still null the placeholder says it is loading; once the feed
                // is loaded, an empty list means the chat has no messages.
                if (rows.isEmpty()) item(key = "empty") {
                    T(
                        if (vm.feed == null) tr("چند لحظه…", "Loading…") else tr("هنوز پیامی در این کانال نیست.", "No messages in this channel yet."),
                        tg(14f, color = TgC.text3), Modifier.fillMaxWidth().padding(32.dp),
                    )
                }
            }
        }
        if (pins.isNotEmpty()) {
            // Clamped because unpinning can shrink the list: with the index at 2 and two pins
            // left, the bar shows pin 1. The isNotEmpty check keeps the range from being (0, -1).
            val active = pinIndex.intValue.coerceIn(0, pins.size - 1)
            PinnedBar(
                pins.map { (key, row) -> PinnedEntry(key, rowSummary(vm, row).lineSequence().firstOrNull().orEmpty()) },
                active, vm.isPublisher,
                onTap = {
                    val index = rows.indexOf(pins[active].second)
                    pinIndex.intValue = (active + 1) % pins.size
                    if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
                },
                onUnpin = { SysPins.set(context, vm.viewModelScope, sys.id, pins[active].first, false) { vm.showToast(it, false) } },
                modifier = Modifier.padding(horizontal = 10.dp),
            )
        }
    }
}
