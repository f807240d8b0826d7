/*
 * Builds the chats tab: a collapsing header with the title, stories and notice banners, a folder
 * bar tied to a swipeable pager, and one chat list per folder with pull-to-refresh. Chat items
 * come from system chats plus server channel items. They are sorted by sortChats and turned into
 * folder ids by folderIds, and the pager and the folder bar share that one folder list.
 * V6Ui.folder holds the current folder; the page-settle effect and the top-tick effect write it,
 * and the header's scroll check reads it. Long-press, the header menu and the publish button open
 * menus whose actions write to SeenStore, VideoEntry, ChannelStore or V6Prefs, or navigate through
 * NavBus. unreadChatsCount rebuilds the same merged list to count unread, unmuted chats.
 */
package com.lanvinix.marketpulse.v6.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.adviceRowsOf
import com.lanvinix.marketpulse.ui.screens.videoRowsOf
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.FolderBarItems
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.UnreadBadge
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.capsuleText
import com.lanvinix.marketpulse.v6.goSettings
import com.lanvinix.marketpulse.v6.livePosition
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.rememberSlidingTabs
import com.lanvinix.marketpulse.v6.rememberSwipePagesState
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.slidingHost
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.channel.ChatAvatar
import com.lanvinix.marketpulse.v6.channel.SysPins
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.net.ConnectingTitle
import com.lanvinix.marketpulse.v6.server.ChannelLiveList
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.isServerChat
import com.lanvinix.marketpulse.v6.server.serverChatItems
import com.lanvinix.marketpulse.v6.settings.MenuItem
import com.lanvinix.marketpulse.v6.settings.TgMenu
import com.lanvinix.marketpulse.v6.settings.rememberResumeTick
import com.lanvinix.marketpulse.v6.stories.StoriesStrip
import com.lanvinix.marketpulse.v6.stories.StoryRing
import com.lanvinix.marketpulse.v6.stories.storyMenuItems
import com.lanvinix.marketpulse.v6.stories.storyPublishItems
import com.lanvinix.marketpulse.v6.video.VideoEntry
import com.lanvinix.marketpulse.v6.promo.PromoChatRow
import com.lanvinix.marketpulse.ui.screens.OptionsSlotId
import com.lanvinix.marketpulse.ui.screens.HubBannerSlot
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * تب گفت‌وگوها: هدر جمع‌شونده، نوار فولدرها و فهرست چت‌ها.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsTab(vm: AppViewModel) {
    // LaunchedEffect(Unit) runs once each time the tab enters composition. The refreshes run on
    // the view model's scope, so they are not cancelled when the tab leaves composition.
    val context = LocalContext.current
    val nav = LocalNav.current
    LaunchedEffect(Unit) {
        vm.loadVideos(); vm.loadTickets()
        ChannelStore.refresh(context, vm.viewModelScope)
        SysPins.refresh(context, vm.viewModelScope)
    }
    // زنده‌بودن کانال‌های سرور.
    ChannelLiveList()

    // چت‌ها: سیستمی + کانال‌های سرور، مرتب‌شده (سنجاق‌شده‌ها بالا).
    val rawItems = sortChats(buildSystemChats(vm, context) + serverChatItems())
    // Recomputed on every recomposition, so the channels folder appears or disappears as soon as
    // any chat gains or loses that folder. When the stored folder is no longer listed, it falls
    // back to "all" just below.
    val folders = folderIds(rawItems)

    // Pager فولدرها، هم‌گام با نوار فولدر.
    val pagerState = rememberSwipePagesState(folders, V6Ui.folder)
    // اگر فولدر جاری در لیست نبود (مثلاً فولدر کانال‌ها دیگر نیست).
    if (V6Ui.folder !in folders) V6Ui.folder = "all"

    // منوی بلند روی هر چت.
    val chatMenu = remember { mutableStateOf<ChatItem?>(null) }
    // publishMenu and headerMenu are plain open/closed flags. chatMenu holds the long-pressed
    // chat, and null means no chat menu is shown.
    val publishMenu = remember { mutableStateOf(false) }
    val headerMenu = remember { mutableStateOf(false) }
    // با هر بازگشت به صفحه دوباره خوانده می‌شود.
    val resumeTick = rememberResumeTick()
    // Keyed on resumeTick, so the permission is checked again after the user returns from system
    // settings. The notice banner then reflects the new state without a restart.
    val notifGranted = remember(resumeTick) { Notifier.hasPermission(context) }
    // هدر جمع‌شونده.
    val cx = rememberChatsHeaderState()
    // LazyListState هر فولدر (برای بازگشت به بالا و canScroll هدر).
    val feedListStates = remember { HashMap<String, LazyListState>() }
    // The collapsing header asks this before it collapses. A folder whose list has not yet put its
    // state in feedListStates counts as scrollable. A short list that fits on screen reports
    // false, so the header stays open.
    cx.canScroll = {
        val st = feedListStates[V6Ui.folder]
        st == null || st.canScrollForward || st.canScrollBackward
    }
    // فولدرِ صفحهٔ ثابت‌شده جاری می‌شود و اگر فهرستش در بالاست هدر باز می‌شود — جز اولین ترسیم.
    // state را زنده نگه می‌داریم تا فولدرهای تازه‌ساخته را هم بگیرد.
    val folderLive by rememberUpdatedState(folders)
    // Keyed on pagerState, so this runs for the life of the pager. It reads folders through
    // folderLive, which is updated on each composition, so a folder added later is still found by
    // page index.
    LaunchedEffect(pagerState) {
        // drop(1) skips the settled page that is emitted at start. Without it, the first draw
        // would overwrite V6Ui.folder and force the header open. distinctUntilChanged ignores
        // repeated settles on the same page.
        snapshotFlow { pagerState.settledPage }.distinctUntilChanged().drop(1)
            .collect { page ->
                val folder = folderLive[page.mod(folderLive.size)]
                V6Ui.folder = folder
                val st = feedListStates[folder]
                // The header reopens only when the newly shown list is already at its top, or has
                // no list state yet.
                if (st == null || !st.canScrollBackward) cx.expand()
            }
    }
    // با هر تیک تازهٔ chatsTopTick: فهرست فولدر جاری تا بالا اسکرول می‌شود و هدر باز می‌شود.
    val topTick = V6Ui.chatsTopTick
    // A one-element array, remembered across recompositions, records the last tick handled. It
    // starts at the current tick, so the first launch of the effect below does nothing and only
    // later ticks scroll.
    val lastTopTick = remember { intArrayOf(topTick) }
    LaunchedEffect(topTick) {
        if (topTick == lastTopTick[0]) return@LaunchedEffect
        lastTopTick[0] = topTick
        // When the folder has no list state yet there is nothing to scroll, so the header is only
        // expanded.
        val st = feedListStates[V6Ui.folder] ?: run { cx.expand(); return@LaunchedEffect }
        // Far-down lists first jump to item 10 so the animation covers at most ten items. For
        // example, first visible 250 snaps to 10 and then animates to 0, while first visible 7
        // animates straight to 0.
        if (st.firstVisibleItemIndex > 10) st.scrollToItem(10)
        st.animateScrollToItem(0)
        cx.expand()
    }
    // The outer Box lets the publish button and the menus draw over the column of header, folder
    // bar and list.
    Box(
        Modifier.fillMaxSize().background(TgC.bg)
    ) {
        Column(
            // محتوا زیر نوار وضعیت.
            modifier = Modifier.fillMaxSize().safeTopPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // هدر جمع‌شونده: سطر عنوان، داستان‌ها و بنر اعلان.
            CollapsingChatsHeader(
                cx,
                {
                    // سطر اول: عنوان + جستجو + منو.
                    Row(
                        Modifier.fillMaxWidth().background(TgC.bg)
                            .padding(start = 16.dp, top = 10.dp, end = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The title takes the remaining width through weight(1f), which pushes the
                        // search and menu buttons to the end of the row.
                        ConnectingTitle(tr("دیدبان", "Lookout"), tg(24f, FontWeight.ExtraBold, accent), Modifier.weight(1f))
                        CircleIconButton(TgIcons.search, { nav.push(Route.Search) }, TgC.text, contentDescription = tr("جست‌وجو", "Search"))
                        Box {
                            CircleIconButton(TgIcons.moreVert, { headerMenu.value = true }, TgC.text, contentDescription = tr("منو", "Menu"))
                            // The menu is anchored inside the same Box as the more button, so it
                            // opens next to that button.
                            TgMenu(
                                headerMenu.value, { headerMenu.value = false },
                                listOf(
                                    MenuItem(TgIcons.doneAll, tr("همه را خواندم", "Mark all as read")) { markAllRead(vm, context) },
                                    MenuItem(TgIcons.settings, tr("تنظیمات", "Settings")) { goSettings(vm) },
                                )
                            )
                        }
                    }
                },
                {
                    StoriesStrip(vm)
                },
                {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // بنر «اعلان‌ها خاموش». زنده‌ست (resumeTick): وقتی از تنظیمات
                        // برمی‌گردی و اعلان را روشن می‌کنی، بنر خودش جمع می‌شود.
                        if (!vm.notifications || !notifGranted) {
                            // Shown when either the app's own notification setting is off or the
                            // system permission is missing. The tap opens settings with the
                            // "notify" argument.
                            Row(
                                Modifier.padding(start = 12.dp, end = 12.dp, top = 8.dp).fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp)).background(Pal.red.copy(alpha = 0.12f))
                                    .press(onClick = { goSettings(vm, "notify") }).padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TgIcon(TgIcons.notificationsOff, Pal.red, 22.dp)
                                T(tr("اعلان‌ها خاموش است؛ سیگنال تازه را خبردار نمی‌شوید. برای روشن کردن بزنید.", "Notifications are off; you will miss new signals. Tap to turn on."), tg(14f, FontWeight.SemiBold, Pal.red, 21f), Modifier.weight(1f))
                            }
                        }

                        // The tickets strip is always laid out right-to-left, whatever the
                        // surrounding layout direction is.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                            TicketsStrip(vm)
                        }
                    }
                },
                Modifier.fillMaxWidth(),
            )
            // فاصله بین هدر و نوار فولدر.
            VSpace(8.dp)

            // The position is passed as a function, not as a value, so the folder bar reads the
            // pager's current position each time it calls it.
            val fp: () -> Float = { pagerState.livePosition() }
            FolderBar(rawItems, folders, fp)

            // کارت «در حال پخش».
            NowPlayingBar(Modifier.padding(horizontal = 12.dp))
            VSpace(6.dp)

            // فهرست چت‌ها با کشیدن برای تازه‌سازی.
            PullToRefreshBox(
                isRefreshing = vm.refreshing,
                onRefresh = {
                    vm.pullRefresh()
                    ChannelStore.refresh(context, vm.viewModelScope, true)
                    SysPins.refresh(context, vm.viewModelScope, true)
                },
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // ChatsTabPagerContent returns a function that is called here with the
                // PullToRefreshBox scope as receiver. It gets the same feedListStates map that the
                // scroll check and both effects above look up by folder id.
                ChatsTabPagerContent(folders, cx, pagerState, rawItems, feedListStates, vm, context, chatMenu)(this)
            }
        }

        // دکمهٔ شناور انتشار فقط برای انتشاردهنده.
        if (vm.isPublisher) Box(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 18.dp, bottom = 96.dp)
                .size(58.dp)
                .shadow(8.dp, CircleShape)
                .clip(CircleShape)
                .background(accent)
                .press(onClick = { publishMenu.value = true }),
            contentAlignment = Alignment.Center
        ) {
            // The publish button is drawn only when vm.isPublisher is true. Its 96 dp bottom
            // padding, added on top of the navigation bar inset, lifts it above the bottom of the
            // screen.
            TgIcon(TgIcons.edit, Color.White, 26.dp, contentDescription = tr("انتشار", "Publish"))
        }

        // منوی هر چت.
        chatMenu.value?.let { c ->
            ChatMenu(vm, c) { chatMenu.value = null }
        }
        // منوی انتشار.
        if (publishMenu.value) PublishMenu(vm) { publishMenu.value = false }
    }
}

/** هر چت را باز می‌کند: پشتیبانی، ویدئوها یا صفحهٔ چت. */
fun openChat(vm: AppViewModel, chat: ChatItem) {
    // The chat kind is taken from SysChat.of(chat.id). Support opens the support screen, and every
    // kind not matched here goes to the generic chat route.
    when (SysChat.of(chat.id)) {
        SysChat.Support -> vm.openSupport(false)
        // اگر ویدئویی برای نمایش نیست، مستقیم صفحهٔ چت.
        SysChat.VipVideos, SysChat.Daily -> {
            // VideoEntry.open returning false leads to the plain chat screen instead. The push
            // goes through NavBus because this function is not composable and cannot read
            // LocalNav.
            if (!VideoEntry.open(vm, chat.id)) NavBus.push(Route.Chat(chat.id))
        }
        else -> NavBus.push(Route.Chat(chat.id))
    }
}

/** شناسهٔ فولدرهای دارای محتوا برای pager. */
private fun folderIds(chats: List<ChatItem>): List<String> {
    // Order is fixed: all, signals, then channels only when some chat is in that folder, then
    // videos. The list therefore always has three or four entries, and the pager's page index
    // depends on this order.
    val out = mutableListOf<String>()
    out += "all"        // همه = همهٔ گفت‌وگوها
    out += "signals"
    if (chats.any { "channels" in it.folders }) out += "channels"
    out += "videos"
    return out
}

/**
 * نوار فولدرها: قاب شیشه‌ای با سایه و نشانگر لغزان زیر فولدر جاری.
 */
@Composable
private fun FolderBar(chats: List<ChatItem>, folders: List<String>, current: () -> Float) {
    // Pairs each folder id with its label. Any id not matched, including "all", gets the "All"
    // label.
    val folders2 = folders.map {
        it to when (it) {
            "signals" -> tr("سیگنال", "Signals")
            "channels" -> tr("کانال‌ها", "Channels")
            "videos" -> tr("ویدیو", "Videos")
            else -> tr("همه", "All")
        }
    }
    // accent and tabs are read once here. tabs is shared by slidingHost, which draws the
    // indicator, and FolderBarItems, which lays out the buttons, so both use the same tab state.
    val accentColor = accent
    val tabs = rememberSlidingTabs()
    BoxWithConstraints(
        Modifier.padding(horizontal = ChatListDims.FolderSide).fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(ChatListDims.FolderBar / 2),
                ambientColor = Color(0x1F000000),
                spotColor = Color(0x1F000000))
            .clip(RoundedCornerShape(ChatListDims.FolderBar / 2))
            .background(TgC.glass)
    ) {
        // The width passed on is the bar width minus the padding on both sides, so the tabs row
        // sizes itself to the inner area. The horizontal scroll handles tabs that are wider than
        // that.
        val rowW = maxWidth
        FolderTabsRow(
            rowW - ChatListDims.FolderPad * 2,
            Modifier
                // اسکرول افقی وقتی دکمه‌ها از عرض بیرون بزنند.
                .horizontalScroll(rememberScrollState())
                .padding(ChatListDims.FolderPad)
                .slidingHost(
                    tabs, folders2.size, current,
                    accentColor.copy(alpha = if (Pal.isLight) 0.13f else 0.2f),
                    ChatListDims.FolderTab / 2,
                ),
        ) { FolderBarItems(current, folders2, chats, tabs, accentColor) }
    }
}


/** یک ردیف چت؛ [onLongClick] برای منوی چت. */
@Composable
private fun ChatRow(chat: ChatItem, isLast: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val accentText = accent
    // One interaction source per row, remembered so the ripple state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(
                interactionSource = interaction, indication = ripple(),
                onLongClick = onLongClick, onClick = onClick
            )
            .heightIn(min = ChatListDims.RowHeight)
            .dialogSeparator(!isLast, TgC.sep)
            .padding(start = ChatListDims.AvatarStart),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is wrapped in StoryRing, keyed by the chat id.
        StoryRing(chat.id, ChatListDims.Avatar) { ChatAvatar(chat.id, chat.avatar, ChatListDims.Avatar) }
        HSpace(ChatListDims.AvatarGap)
        Box(Modifier.weight(1f)) {
            Column(
                Modifier.fillMaxWidth().padding(start = 0.dp, end = ChatListDims.End, top = 6.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // بالا: عنوان با نشانگرهای بی‌صدا/قفل، سپس زمان.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f, fill = false) lets the title shrink and ellipsize only when
                        // space runs out. The mute and lock icons then sit right after the text,
                        // not at the far end.
                        T(chat.title, tg(16f, FontWeight.Bold), Modifier.weight(1f, fill = false), 1, TextOverflow.Ellipsis)
                        if (chat.muted) { HSpace(4.dp); TgIcon(TgIcons.notificationsOff, TgC.text3, 16.dp) }
                        if (chat.locked) { HSpace(4.dp); TgIcon(TgIcons.lock, TgC.text3, 16.dp) }
                    }
                    HSpace(6.dp)
                    // زمان؛ برای چت سنجاق‌شده داخل چیپ سنجاق.
                    val time = DateFmt.chatTime(chat.timeMs)
                    if (chat.pinned) {
                        Row(
                            Modifier.heightIn(min = ChatListDims.PinChip)
                                .clip(RoundedCornerShape(50)).background(TgC.chip).padding(start = 4.dp, end = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            TgIcon(TgIcons.keepFill, TgC.text3, 14.dp)
                            if (time.isNotEmpty()) T(time, tg(12f, color = TgC.text3), Modifier.capsuleText(ChatListDims.PinChip))
                        }
                    } else if (time.isNotEmpty()) {
                        T(time, tg(12f, color = TgC.text3))
                    }
                }
                // پایین: خلاصه (یک خط) + شمارندهٔ نخوانده.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // The preview icon is grey for locked chats and uses the accent colour
                        // otherwise. The small gap after it is added only when there is an icon.
                        chat.previewIcon?.let { TgIcon(it, if (chat.locked) TgC.text3 else accentText, 16.dp); HSpace(3.dp) }
                        // نوع محتوای آخرین پیام پیش از متن.
                        val prefix = chat.previewKind?.let { "$it " } ?: ""
                        T(
                            prefix + chat.preview,
                            L.content(tg(15f, color = TgC.text2)),
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The badge appears only when unread is above zero. The muted flag is passed
                    // on so the badge can style itself differently.
                    if (chat.unread > 0) {
                        HSpace(6.dp)
                        UnreadBadge(chat.unread, chat.muted, size = ChatListDims.Badge, textSize = 13f, horizontalPadding = ChatListDims.BadgePad)
                    }
                }
            }
        }
    }
}

/** منوی بلند روی چت: بی‌صدا · علامت خوانده · گزینه‌های داستان · باز کردن. */
@Composable
private fun ChatMenu(
    vm: AppViewModel, item: ChatItem, onClose: () -> Unit
) {
    val ctx = LocalContext.current
    // Actions are collected as label-and-action pairs. Mute and mark-as-read come first, when they
    // apply, then the story items, and "Open" is always last.
    val items = buildList {
        // «بی‌صدا» برای چت‌های داخلی؛ چت‌های سرور مسیر mute جدا دارند.
        if (item.muteable && !isServerChat(item.id)) {
            add(
                (if (item.muted) tr("صدادار کردن", "Unmute") else tr("بی‌صدا کردن", "Mute"))
                    to { V6Prefs.setMuted(ctx, item.id, !item.muted) }
            )
        }
        // چت کانال سرور: بی‌صدا + علامت خوانده. کانال قفل این گزینه‌ها را ندارد.
        if (isServerChat(item.id)) {
            // Server chat ids carry a "ch:" prefix, which is stripped to get the ChannelStore id.
            val cid = item.id.removePrefix("ch:")
            val ch = ChannelStore.channel(cid)
            // When the channel is not in the store or is locked, no mute or read entry is added.
            if (ch != null && !ch.locked) {
                add(
                    (if (ch.muted) tr("صدادار کردن", "Unmute") else tr("بی‌صدا کردن", "Mute"))
                        to {
                        ChannelStore.setMuted(ctx, vm.viewModelScope, cid, !ch.muted) { vm.showToast(it, false) }
                    }
                )
                // Marking read needs the channel's lastSeq, because markRead is given it as the
                // last sequence read. No entry is shown without it or when unread is zero.
                ch.lastSeq?.let { last ->
                    if (ch.unread > 0) add(tr("علامت خوانده‌شده", "Mark as read") to {
                        ChannelStore.markRead(ctx, vm.viewModelScope, cid, last)
                    })
                }
            }
        } else if (item.unread > 0 && SysChat.of(item.id) != SysChat.Actions) {
            // بقیهٔ چت‌های نخوانده (جز Actions): ردیف‌هایشان دیده‌شده می‌شوند.
            add(tr("علامت خوانده‌شده", "Mark as read") to {
                // Each kind maps to its own row list. Daily and any other kind map to an empty
                // list, so nothing is marked through SeenStore for them.
                val rows = when (SysChat.of(item.id)) {
                    SysChat.VipVideos -> videoRowsOf(vm)
                    SysChat.Signals -> vm.feedRows
                    SysChat.Advice -> adviceRowsOf(vm)
                    else -> emptyList()
                }
                // Daily is handled separately: its videos are marked through VideoEntry instead of
                // by row keys.
                rows.forEach { SeenStore.markSeen(ctx, it.key) }
                // ویدئوهای روزانه هم دیده‌شده شوند.
                if (SysChat.of(item.id) == SysChat.Daily) VideoEntry.markSeen(ctx, vm.videosDaily)
            })
        }
        addAll(storyMenuItems(item.id))
        add(tr("باز کردن", "Open") to { openChat(vm, item) })
    }
    BottomMenu(item.title, items, onClose)
}

/** همهٔ ردیف‌ها و کانال‌های سرورِ نخوانده را خوانده می‌کند. */
private fun markAllRead(vm: AppViewModel, ctx: android.content.Context) {
    (vm.feedRows + adviceRowsOf(vm) + videoRowsOf(vm)).forEach { SeenStore.markSeen(ctx, it.key) }
    // Feed, advice and video rows are marked by key through SeenStore first; the daily videos are
    // marked through VideoEntry here.
    VideoEntry.markSeen(ctx, vm.videosDaily)
    // کانال‌های سرور (جز قفل‌ها)
    ChannelStore.channels.forEach {
        // A channel with no lastSeq is skipped, and so is a locked or already-read channel. Only
        // the others are sent to markRead.
        val last = it.lastSeq ?: return@forEach
        if (!it.locked && it.unread > 0)
            ChannelStore.markRead(ctx, vm.viewModelScope, it.id, last)
    }
}

// ── شیت‌ها ────────────────────────────────────────────────────────────

/** منوی دکمهٔ انتشار: سیگنال تازه، نکته، کانال تازه و داستان. */
@Composable
fun PublishMenu(vm: AppViewModel, onClose: () -> Unit) {
    val title = tr("انتشار", "Publish")
    val items = buildList {
        // Each entry only opens a sheet or pushes a route. The menu itself publishes nothing.
        add(tr("سیگنال تازه (خرید، فروش، زیر نظر)", "New signal (buy, sell, watch)") to { vm.openSheet() })
        add(tr("نکته، ویس یا نمودار", "Note, voice or chart") to { vm.openNoteSheet() })
        // فقط وقتی ساخت کانال مجاز است.
        if (ChannelStore.canCreate)
            add(tr("کانال تازه", "New channel") to {
                NavBus.push(Route.ChannelEdit(null))
            })
        addAll(storyPublishItems())
    }
    BottomMenu(title, items, onClose)
}

/** سنجاق‌شده‌ها بالا، بقیه نزولی بر اساس زمان. */
fun sortChats(list: List<ChatItem>): List<ChatItem> {
    // Pinned chats keep their input order. The rest are sorted by time, newest first, and a null
    // time counts as Long.MIN_VALUE so it goes last. Times 5, null and 9 come out as 9, 5, null.
    // sortedByDescending is stable, so equal times keep their input order.
    val pinned = list.filter { it.pinned }
    val rest = list.filter { !it.pinned }.sortedByDescending { it.timeMs ?: Long.MIN_VALUE }
    return pinned + rest
}

/** شیت پایینی مشترک منوهای این تب. */
@Composable
fun BottomMenu(title: String, items: List<Pair<String, () -> Unit>>, onClose: () -> Unit) {
    // The fully qualified name is needed: an unqualified BottomMenu here would resolve to this
    // same function and call itself.
    com.lanvinix.marketpulse.v6.BottomMenu(title, items, onClose)
}

/** تعداد گفت‌وگوهای نخوانده و بی‌صدانشده (سیستمی + سرور). */
@Composable
fun unreadChatsCount(vm: AppViewModel): Int {
    // Builds the full merged list again on each call. It counts chats with unread above zero that
    // are not muted, so muted chats never add to the total.
    val context = LocalContext.current
    return (buildSystemChats(vm, context) + serverChatItems())
        .count { it.unread > 0 && !it.muted }
}

/** One row of a folder's chat list, by index into [items]; the last row of [shown] has no separator. */
@Composable
internal fun ChatListItemContent(
    items: List<ChatItem>, shown: List<ChatItem>, vm: AppViewModel, menuFor: MutableState<ChatItem?>, index: Int,
) {
    val chat = items[index]
    // The chat is taken from items by index, but the last-row check compares that index with
    // shown.lastIndex. The row with that index is drawn without a separator.
    ChatRow(chat, index == shown.lastIndex, { openChat(vm, chat) }, { menuFor.value = chat })
}

/** فولدرِ خالی: یک خط راهنما به‌جای فهرست. */
@Composable
internal fun EmptyChatsPlaceholder() {
    // Shown in place of the list when a folder has no chats.
    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
        T(tr("گفت‌وگویی در این پوشه نیست", "No chats in this folder"), tg(15f, color = TgC.text3))
    }
}

/** اسلات سرور بالای فهرست «همه». */
@Composable
internal fun ChatsTabHubTopSlot(vm: AppViewModel) = HubBannerSlot(OptionsSlotId.SignalsHubTop, vm)

/** اسلات سرور پایین فهرست «همه». */
@Composable
internal fun ChatsTabHubSlot(vm: AppViewModel) = HubBannerSlot(OptionsSlotId.SignalsHub, vm)

/** ردیف تبلیغ اشتراک برای کاربرِ بی‌اشتراک. */
@Composable
internal fun ChatsTabPromoSlot(vm: AppViewModel) = PromoChatRow(vm)

/**
 * تیکت‌هایی که پاسخ پشتیبانی گرفته‌اند، هر کدام یک ردیف زیر هدر؛ لمس هر ردیف گفت‌وگوی همان
 * تیکت را باز می‌کند. بدون تیکتِ پاسخ‌داده چیزی کشیده نمی‌شود.
 */
@Composable
fun TicketsStrip(vm: AppViewModel) {
    // Only tickets whose status is exactly "ANSWERED" are listed. With none, the function returns
    // before drawing anything, so the header takes no space for it.
    val answered = vm.tickets.filter { it.status == "ANSWERED" }
    if (answered.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        answered.forEach { t ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(accent.copy(alpha = 0.12f))
                    .press(onClick = { vm.openSupport(false); vm.openTicket(t) })
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TgIcon(TgIcons.ChatBubbleFill, accent, 20.dp)
                T(
                    tr("پاسخ پشتیبانی: ", "Support replied: ") + t.subject,
                    tg(14f, FontWeight.SemiBold, accent, 21f), Modifier.weight(1f), 1, TextOverflow.Ellipsis,
                )
            }
        }
    }
}
