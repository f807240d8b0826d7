package com.lanvinix.marketpulse.v6.video

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.channel.ChatFocus
import com.lanvinix.marketpulse.v6.channel.ChatLinks
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.chats.sysProtectFor
import com.lanvinix.marketpulse.v6.server.ChannelStore

/** Id prefix of videos that are channel posts. */
private const val SERVER_VIDEO_PREFIX = "ch_"

/** Background of the more-actions card. */
private val MenuBg = Color(0xF22A3039)

/** Key of a video's row inside a system chat. */
private fun videoRowKey(id: String): String = "video_$id"

/**
 * Where a video can be viewed in chat: its chat, its row key inside that chat, a deep link
 * straight to the message, and whether that chat's copies are save-protected.
 */
fun videoPlace(vm: AppViewModel, v: VideoItem): VideoPlace? {
    // Channel posts live in their channel's messages.
    if (v.id.startsWith(SERVER_VIDEO_PREFIX)) {
        // Channel message ids carry no prefix, so "ch_42" is looked up as "42".
        val base = v.id.removePrefix(SERVER_VIDEO_PREFIX)
        // The first channel holding that id wins. `return@forEach` only skips this channel, while
        // the `return` below leaves videoPlace.
        ChannelStore.messages.forEach { (chatId, rows) ->
            val m = rows.firstOrNull { it.id == base } ?: return@forEach
            val meta = ChannelStore.channel(chatId)
            // A channel without loaded metadata is treated as protected.
            return VideoPlace(
                chatId = "ch:$chatId",
                focusKey = "m:${m.id}",
                link = m.seq?.let { ChatLinks.serverMessage("ch:$chatId", it) },
                protect = meta?.protectContent ?: true,
                chatTitle = meta?.title ?: L.t("کانال", "Channel"),
            )
        }
        // A channel post found in no loaded channel has no place. isProtectedVideo still locks it
        // by its prefix.
        return null
    }
    // Prefer the chat the video was opened from, then the chat on screen, then any chat holding it.
    val routeChat = (NavBus.nav?.top as? Route.Chat)?.id
    val inDaily = vm.videosDaily.any { it.id == v.id }
    val inVip = vm.videosVip.any { it.id == v.id }
    // A null feed counts as not in signals.
    val inSignals = vm.feed?.videos?.any { it.id == v.id } == true
    // Order matters: the chat the video was opened from beats the route on screen, which beats
    // plain membership. Only the opening chat lets VipVideos claim a video found only in the
    // signals feed.
    val chat = when {
        VideoEntry.placeChat == SysChat.Daily.id && inDaily -> SysChat.Daily
        VideoEntry.placeChat == SysChat.VipVideos.id && (inVip || inSignals) -> SysChat.VipVideos
        routeChat == SysChat.Daily.id && inDaily -> SysChat.Daily
        routeChat == SysChat.VipVideos.id && inVip -> SysChat.VipVideos
        routeChat == SysChat.Signals.id && inSignals -> SysChat.Signals
        inDaily -> SysChat.Daily
        inVip -> SysChat.VipVideos
        inSignals -> SysChat.Signals
        else -> return null
    }
    // For example, id "42" gives row key "video_42", shared by the focus key and the deep link.
    val rowKey = videoRowKey(v.id)
    return VideoPlace(chat.id, rowKey, ChatLinks.systemItem(chat.id, rowKey), sysProtectFor(vm, chat), sysName(chat))
}

/** Whether save/share actions must be locked out for this video; without a known place only channel posts are. */
fun isProtectedVideo(v: VideoItem, place: VideoPlace?): Boolean =
    place?.protect ?: v.id.startsWith(SERVER_VIDEO_PREFIX)

/** Open a video's message in its chat. */
fun showVideoInChat(place: VideoPlace) {
    ChatFocus.open(place.chatId, place.focusKey)
}

/**
 * Anchored context menu over a full-screen overlay. Taps on empty space dismiss,
 * the card itself swallows its taps. It scales in from its top end corner.
 */
@Composable
fun VideoMoreMenu(
    items: List<VideoMenuItem>,
    top: Dp,
    onDismiss: () -> Unit,
    end: Dp = 10.dp,
) {
    // Back closes the menu instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Starting at false with target true makes the enter animation run on first show. remember
    // keeps it from replaying on recomposition.
    val present = remember { MutableTransitionState(false).apply { targetState = true } }
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.TopStart,
    ) {
        // The card sits at the end edge, which is the left in RTL, so the scale origin's x flips
        // to 0 there.
        AnimatedVisibility(
            visibleState = present,
            modifier = Modifier.align(Alignment.TopEnd)
                .padding(start = 10.dp, top = top, end = end),
            enter = fadeIn(tween(130)) + scaleIn(
                tween(160), initialScale = 0.85f,
                transformOrigin = TransformOrigin(if (rtl) 0f else 1f, 0f),
            ),
        ) {
            // The rows follow the app language's direction.
            CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
            // Intrinsic max width sizes every row to the widest label, at least 196dp, so the row
            // highlights line up. The empty tap detector keeps card taps from reaching the
            // dismissing overlay.
            Column(
                Modifier.width(IntrinsicSize.Max).widthIn(min = 196.dp)
                    .shadow(10.dp, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(MenuBg)
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(vertical = 6.dp),
            ) {
                items.forEach { item ->
                    // One render for every row — toggles get a trailing switch
                    // and leave the sheet open, the rest close it before acting.
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .press(onClick = { if (!item.keepOpen) onDismiss(); item.onClick() })
                            .padding(horizontal = 18.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TgIcon(item.icon, Color.White, 22.dp)
                        HSpace(18.dp)
                        // A non-filling weight lets a long label shrink before the value or switch
                        // is squeezed out, without stretching short menus.
                        Column(Modifier.weight(1f, fill = false)) {
                            T(
                                item.label, tg(15.5f, color = Color.White),
                                maxLines = 1, // one line keeps the column narrow
                            )
                            item.sub?.let { sub ->
                                T(
                                    sub, tg(12.5f, color = Color(0xFFAAB4C0), lineHeight = 17f),
                                    maxLines = 2,
                                )
                            }
                        }
                        item.value?.let {
                            HSpace(16.dp)
                            T(it, tg(14.5f, color = Color(0xFFAAB4C0)), maxLines = 1)
                        }
                        // A non-null checked is what marks a row as a toggle.
                        item.checked?.let { on -> HSpace(16.dp); MenuSwitch(on) }
                    }
                }
            }
            }
        }
    }
}

/** Stateless on/off pill for toggle rows. */
@Composable
private fun MenuSwitch(on: Boolean) {
    // Only alignment moves the knob. In a 38dp track, the 16dp knob with 3dp margins travels 16dp
    // between start and end.
    Box(
        Modifier.width(38.dp).height(22.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(if (on) ytRed else Color(0xFF5A6572)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 3dp horizontal padding matches the vertical gap, (22 − 16) / 2 = 3dp.
        Box(
            Modifier.padding(horizontal = 3.dp).size(16.dp)
                .clip(CircleShape).background(Color.White),
        )
    }
}
