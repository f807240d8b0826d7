package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.server.isServerChat
import com.lanvinix.marketpulse.v6.server.serverAvatar
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// ── The story strip on top of the chats list, and the ring around a chat's avatar ──

/** The chat's title for story screens: the brand's, a channel's own, else the feed's title. */
fun storyChatTitle(chatId: String, title: String? = null): String = when {
    isBrandChat(chatId) -> brandTitle()
    else -> ChannelStore.channel(chatId.removePrefix("ch:"))?.title?.takeIf { it.isNotBlank() }
        ?: title?.takeIf { it.isNotBlank() }
        ?: StoryStore.canPostTo.firstOrNull { it.chat == chatId }?.title
        ?: StoryStore.groups.firstOrNull { it.chat == chatId }?.title
        ?: chatId
}

/** The chat's avatar for story screens: the brand's, a channel's own, else an initial of [title]. */
fun storyChatAvatar(chatId: String, title: String): AvatarSpec {
    if (isBrandChat(chatId)) return brandAvatar()
    if (isServerChat(chatId)) ChannelStore.channel(chatId.removePrefix("ch:"))?.let { return serverAvatar(it) }
    val (c1, c2) = AvatarColors[(chatId.hashCode() and 0x7fffffff) % AvatarColors.size]
    return AvatarSpec.Initial(title.ifBlank { "?" }, c1, c2)
}

/**
 * Story rings in a row: "new story" when the user may post, the uploads in flight, then every
 * chat with live stories in [StoryStore.ordered] order. Refreshes the feed while shown.
 */
@Composable
fun StoriesStrip(vm: AppViewModel) {
    val ctx = LocalContext.current
    LaunchedEffect(Unit) { refreshStories(ctx, vm) }
    val targets = StoryStore.canPostTo
    val groups = StoryStore.ordered()
    val uploads = StoryStore.uploads
    val pickTarget = remember { mutableStateOf(false) }
    val uploadMenu = remember { mutableStateOf<StoryUpload?>(null) }
    // Nothing to show and nothing to post: the strip takes no room.
    if (targets.isEmpty() && groups.isEmpty() && uploads.isEmpty()) return
    LazyRow(
        Modifier.fillMaxWidth().background(TgC.bg),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (targets.isNotEmpty()) item(key = "new") {
            with(remember(targets) { NewStoryItem(targets, pickTarget) }) { invoke() }
        }
        items(uploads.toList(), key = { "up:" + it.localId }) { up ->
            val title = storyChatTitle(up.chat)
            StripItem(title, ring = false, onClick = remember(up) { UploadMenuOpener(up, uploadMenu) }) {
                remember(up, title) { StoryUploadContent(up, title) }()
            }
        }
        items(groups, key = { "g:" + it.chat }) { g ->
            val title = storyChatTitle(g.chat, g.title)
            StripItem(
                title, ring = true, onClick = remember(g.chat) { OpenStoryAction(ctx, g) },
                unseen = g.stories.any { !StoryStore.isSeen(it) },
                sheen = rememberRingSheen(sheenKeyOf(g.chat, g.stories)),
            ) {
                Avatar(storyChatAvatar(g.chat, title), 54.dp)
                LoadingRing(g.chat, 64.dp, 2.5.dp)
            }
        }
    }
    if (pickTarget.value) {
        BottomMenu(
            tr("استوری تازه برای", "New story for"),
            targets.map { t -> storyChatTitle(t.chat, t.title) to { NavBus.push(Route.StoryCompose(t.chat)) } },
        ) { pickTarget.value = false }
    }
    uploadMenu.value?.let { up ->
        BottomMenu(
            up.error ?: tr("در حال ارسال استوری", "Posting a story"),
            buildList {
                if (up.phase == StoryUpload.Phase.Failed) add(tr("تلاش دوباره", "Retry") to { StoryStore.retry(ctx, up) })
                add(tr("لغو و حذف", "Cancel and remove") to { StoryStore.dismiss(up) })
            },
        ) { uploadMenu.value = null }
    }
}

/**
 * One strip entry: a 64dp slot over its [label]. With [ring] the slot is circled by the story
 * ring, bright while [unseen], with the travelling glint of [sheen].
 */
@Composable
internal fun StripItem(
    label: String,
    ring: Boolean,
    onClick: () -> Unit,
    unseen: Boolean = false,
    sheen: () -> Float = { 0f },
    content: @Composable () -> Unit,
) {
    val pal = storyRingPalette()
    Column(
        Modifier.width(72.dp).clip(RoundedCornerShape(12.dp)).press(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).then(if (ring) Modifier.storyRing(pal, unseen, 2.5.dp, sheen = sheen) else Modifier),
            contentAlignment = Alignment.Center,
        ) { content() }
        T(
            label, tg(12f, color = TgC.text2).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth(), maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The ring around a chat row's avatar while the chat has live stories; a tap on it opens them.
 * Without stories the avatar is drawn as it is.
 */
@Composable
fun StoryRing(chatId: String, size: Dp, content: @Composable () -> Unit) {
    val group = StoryStore.group(chatId)
    if (group == null) {
        content()
        return
    }
    val ctx = LocalContext.current
    val pal = storyRingPalette()
    val sheen = rememberRingSheen(sheenKeyOf(chatId, group.stories))
    Box(
        Modifier.size(size).clip(CircleShape)
            .storyRing(pal, !StoryStore.allSeen(chatId), 2.dp, sheen = sheen)
            .press(onClick = remember(chatId) { OpenStoryAction(ctx, group) }),
        contentAlignment = Alignment.Center,
    ) {
        // The avatar shrinks inside the ring, leaving a 2dp gap.
        val inner = (size.value - 8f) / size.value
        Box(Modifier.graphicsLayer { scaleX = inner; scaleY = inner }) { content() }
        LoadingRing(chatId, size, 2.dp)
    }
}

/** The story entries of a chat's long-press menu: watch its stories, post a new one. */
@Composable
fun storyMenuItems(chatId: String): List<Pair<String, () -> Unit>> {
    val ctx = LocalContext.current
    return buildList {
        if (StoryStore.hasStories(chatId)) add(tr("دیدن استوری", "View story") to { StoryOpen.open(ctx, chatId) })
        if (StoryStore.canPost(chatId)) add(tr("استوری تازه", "New story") to { NavBus.push(Route.StoryCompose(chatId)) })
    }
}

/** The publish menu's story entries, one per chat the user may post to. */
@Composable
fun storyPublishItems(): List<Pair<String, () -> Unit>> {
    val targets = StoryStore.canPostTo
    return targets.map { t ->
        val label = if (targets.size == 1) tr("استوری تازه", "New story")
        else tr("استوری در ", "Story in ") + storyChatTitle(t.chat, t.title)
        label to { NavBus.push(Route.StoryCompose(t.chat)) }
    }
}
