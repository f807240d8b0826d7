package com.lanvinix.marketpulse.v6.stories

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.LocalRouteKey
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.chats.SecureWhile
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── The story viewer: one pager page per chat, each page playing its stories in turn ──

/**
 * Full-screen stories, opened at [chatId] (and at [storyId] when given). The chats follow
 * [StoryStore.ordered] as it stood on opening; a drag down or back closes the viewer.
 */
@Composable
fun StoryViewer(vm: AppViewModel, chatId: String, storyId: String?) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val appScope = vm.viewModelScope
    // Taken once, so pages don't move while stories turn seen.
    val order = remember { StoryStore.ordered().map { it.chat }.let { if (chatId in it) it else listOf(chatId) + it } }
    val startPage = remember { order.indexOf(chatId) }
    val pager = rememberPagerState(startPage) { order.size }
    val dragY = remember { Animatable(0f) }
    val closing = remember { mutableStateOf(false) }
    val routeKey = LocalRouteKey.current
    val isTop = routeKey == null || nav.top?.key == routeKey
    val visible = rememberResumed()
    val view = LocalView.current
    // The screen stays on and the navigation bar icons turn light while stories play.
    DisposableEffect(Unit) {
        val window = activityOf(ctx)?.window
        val bars = window?.let { WindowCompat.getInsetsController(it, view) }
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bars?.isAppearanceLightNavigationBars = false
        StoryViewerDisposable(window, bars, ctx, appScope)
    }
    BackHandler { closeStory(ctx, appScope, nav, scope, closing) }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { blockBackSwipe() }) {
        val heightPx = constraints.maxHeight.toFloat()
        StoryViewerPagerContent(pager, dragY, heightPx, order, visible, scope, ctx, appScope, nav, vm, startPage, storyId, isTop, closing)()
    }
}

/** Leaves the viewer once: the buffered views are sent, then the route is popped. */
internal fun closeStory(ctx: Context, appScope: CoroutineScope, nav: NavState, scope: CoroutineScope, closing: MutableState<Boolean>) {
    if (closing.value) return
    closing.value = true
    StoryStore.flushNow(ctx, appScope)
    nav.popAnimated(scope)
}

/** A chat whose stories expired while the viewer was open: black, and moved past once shown. */
@Composable
internal fun EmptyPage(visible: Boolean, advance: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black))
    if (visible) LaunchedEffect(Unit) { advance() }
}

/** The cube turn between pages: each page swings about the edge it shares with its neighbour. */
@Composable
internal fun Modifier.cube(pager: PagerState, page: Int): Modifier {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    return graphicsLayer {
        val offset = ((pager.currentPage - page) + pager.currentPageOffsetFraction).coerceIn(-1f, 1f)
        // A page before the current one sits at the start side; in RTL that is the right.
        val atStart = offset > 0f
        transformOrigin = TransformOrigin(if (atStart != rtl) 1f else 0f, 0.5f)
        cameraDistance = 16f * density
        rotationY = (if (rtl) 45f else -45f) * offset
    }
}

/** The lifecycle's resumed state, so playback stops while the app is in the background. */
@Composable
internal fun rememberResumed(): Boolean {
    val owner = LocalLifecycleOwner.current
    var resumed by remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, _ -> resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
        owner.lifecycle.addObserver(observer)
        ResumedObserverHandle(owner, observer)
    }
    return resumed
}

internal fun activityOf(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * One chat's page: its stories one after another, starting at [openStoryId] or the first unseen.
 * A story shown is marked seen; the next one is fetched ahead.
 */
@Composable
internal fun StoryGroupPage(
    vm: AppViewModel,
    group: StoryGroup,
    nextStory: Story?,
    openStoryId: String?,
    visible: Boolean,
    isTop: Boolean,
    heightPx: Float,
    dragY: Animatable<Float, AnimationVector1D>,
    onNextGroup: () -> Unit,
    onPrevGroup: () -> Boolean,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stories = group.stories
    val index = remember(group.chat) {
        val at = stories.indexOfFirst { it.id == openStoryId }.takeIf { it >= 0 }
            ?: stories.indexOfFirst { !StoryStore.isSeen(it) }.takeIf { it >= 0 } ?: 0
        mutableIntStateOf(at)
    }
    // A deleted story shortens the list under the index.
    val story = stories[index.intValue.coerceIn(0, stories.lastIndex)]
    if (index.intValue > stories.lastIndex) LaunchedEffect(stories.size) { index.intValue = stories.lastIndex }
    val ready = remember(story.id) { mutableStateOf(false) }
    val failed = remember(story.id) { mutableStateOf(false) }
    val progress = remember(story.id) { mutableFloatStateOf(0f) }
    val holding = remember { mutableStateOf(false) }
    val hideUi = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val viewersOpen = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val paused = !visible || !isTop || holding.value || dragging.value || viewersOpen.value || menu.value
    LaunchedEffect(story.id, visible) {
        if (visible) StoryStore.markSeen(ctx, vm.viewModelScope, story)
    }
    LaunchedEffect(story.id) {
        (stories.getOrNull(index.intValue + 1) ?: nextStory)?.let { prefetchStory(ctx, it) }
    }
    val density = LocalDensity.current
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toDp().value }
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toDp().value }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        StoryGroupPageBoxContent(
            story, ready, failed, progress, index, stories, onNextGroup, holding, hideUi, scope, dragY, heightPx,
            onClose, onPrevGroup, density, bottomInset, dragging, paused, muted, viewersOpen, menu, vm, group,
            story.manage == true, topInset,
        )
    }
    if (menu.value) {
        BottomMenu(
            storyAudienceLine(story) ?: tr("استوری", "Story"),
            listOf(tr("حذف استوری", "Delete story") to { vm.viewModelScope.launch { deleteStory(ctx, story.id, vm) }; Unit }),
        ) { menu.value = false }
    }
}

/** Moves to the next story of the group, or to the next group after the last one. */
internal fun storyGroupPageNext(stories: List<Story>, onNextGroup: () -> Unit, index: MutableIntState) {
    if (index.intValue < stories.lastIndex) index.intValue++ else onNextGroup()
}

/**
 * Moves to the previous story; on the first one to the previous group, and where there is none the
 * story starts over.
 */
internal fun prev(onPrevGroup: () -> Boolean, index: MutableIntState, progress: MutableFloatState) {
    when {
        index.intValue > 0 -> index.intValue--
        !onPrevGroup() -> {
            progress.floatValue = 0f
            StoryRetry.bump(StoryRetry.RESTART)
        }
    }
}

/**
 * Reload requests per story id: a bump makes [StoryContent] load the story again. The count of
 * [RESTART] restarts whatever story is shown.
 */
object StoryRetry {
    internal const val RESTART = ""
    private val counts = mutableStateMapOf<String, Int>()
    fun bump(id: String) { counts[id] = (counts[id] ?: 0) + 1 }
    internal fun of(id: String): Int = (counts[id] ?: 0) + (counts[RESTART] ?: 0)
}

/**
 * The story itself on a [width]×[height] px frame: its media (fetched into the story cache), the
 * text background and the overlays. Photos and text run for `displaySec` while [playing]; a
 * video reports its own progress. [onReady] fires once something is shown, [onFail] when it
 * can't be.
 */
@Composable
internal fun StoryContent(
    story: Story,
    width: Float,
    height: Float,
    playing: Boolean,
    muted: Boolean,
    protectContent: Boolean,
    onReady: () -> Unit,
    onFail: () -> Unit,
    onProgress: (Int, Int) -> Unit,
    onComplete: () -> Unit,
) {
    val ctx = LocalContext.current
    SecureWhile(protectContent)
    val retry = StoryRetry.of(story.id)
    val media = story.media
    var shown by remember(story.id, retry) { mutableStateOf(false) }
    val ready = remember(onReady, story.id, retry) { { shown = true; onReady() } }
    Box(Modifier.fillMaxSize().background(storyBackgroundBrush(story.background)))
    key(retry) {
        when {
            story.kind == "photo" && media != null -> {
                var file by remember(story.id) { mutableStateOf(StoryCache.known(media.path)) }
                LaunchedEffect(story.id) {
                    if (file == null) file = StoryCache.lookup(ctx, media.path) ?: StoryCache.fetch(ctx, media.path)
                    if (file == null) onFail()
                }
                file?.let { f -> StoryPhoto(f, width, height, onReady = { ok -> if (ok) ready() else onFail() }) }
            }
            // A video not cached yet streams from its path.
            story.kind == "video" && media != null -> StoryVideo(
                "${story.id}:$retry", StoryCache.known(media.path), media.path, width, height, media.width, media.height,
                playing, muted = muted, protect = protectContent, onProgress = onProgress, onCompletion = onComplete,
                onError = onFail, onFirstFrame = ready,
            )
            else -> LaunchedEffect(story.id) { ready() }
        }
    }
    OverlayLayer(story.overlays, width, height, Modifier.fillMaxSize())
    if (story.kind != "video") {
        // Time shown so far survives a pause.
        val elapsed = remember(story.id, retry) { longArrayOf(0L) }
        val progress by rememberUpdatedState(onProgress)
        val complete by rememberUpdatedState(onComplete)
        LaunchedEffect(story.id, retry, playing, shown) {
            if (!playing || !shown) return@LaunchedEffect
            val total = story.displaySec * 1000L
            var last = withFrameMillis { it }
            while (elapsed[0] < total) {
                val now = withFrameMillis { it }
                elapsed[0] += now - last
                last = now
                progress(elapsed[0].coerceAtMost(total).toInt(), total.toInt())
            }
            complete()
        }
    }
}

/** A spinner that shows only when loading takes longer than a moment. */
@Composable
internal fun DelayedSpinner(modifier: Modifier = Modifier) {
    var show by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(400); show = true }
    if (show) CircularProgressIndicator(modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
}

/** One bar per story: full for those seen, filling for the [current] one. */
@Composable
internal fun ProgressSegments(total: Int, current: Int, progress: Float) {
    Row(Modifier.fillMaxWidth().height(2.5.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        repeat(total) { i ->
            val fill = when {
                i < current -> 1f
                i == current -> progress
                else -> 0f
            }
            Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(Color(0x59FFFFFF))) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(fill).background(Color.White))
            }
        }
    }
}

/** How many have seen the story; a tap lists them. */
@Composable
internal fun ViewsPill(story: Story, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x33FFFFFF)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(Icons.Outlined.Visibility, Color.White, 20.dp)
        Spacer(Modifier.size(6.dp))
        T(
            tr("${story.views ?: 0} بازدید", "${story.views ?: 0} views"),
            tg(14f, FontWeight.Medium, Color.White),
        )
    }
}

/** Who has seen the story and when, read from the server each time it opens. */
@Composable
internal fun ViewersSheet(story: Story, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var result by remember(story.id) { mutableStateOf<Api.Result<Pair<Int, List<StoryViewerRow>>>?>(null) }
    LaunchedEffect(story.id) { result = StoryApi.viewers(ctx, story.id) }
    BackHandler { onClose() }
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose),
    ) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 480.dp)
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)).background(Color(0xFF16202C))
                .clickable(remember { MutableInteractionSource() }, null) { }
                .navigationBarsPadding().padding(vertical = 12.dp),
        ) {
            val r = result
            T(
                tr("بینندگان", "Viewers") + if (r is Api.Result.Ok) " · ${r.data.first}" else "",
                tg(16f, FontWeight.Bold, Color.White),
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            when (r) {
                null -> DelayedSpinner(Modifier.align(Alignment.CenterHorizontally).padding(16.dp))
                is Api.Result.Err -> T(r.message, tg(14f, color = Color(0xFFFFB4A9)), Modifier.padding(20.dp))
                is Api.Result.Ok -> {
                    val rows = r.data.second
                    if (rows.isEmpty()) T(tr("هنوز کسی ندیده است", "No one has seen it yet"), tg(14f, color = Color(0x99FFFFFF)), Modifier.padding(20.dp))
                    else LazyColumn {
                        items(
                            rows.size,
                            ViewersSheetItemsKey({ (it as StoryViewerRow).userId }, rows),
                            ViewersSheetItemsContentType(ViewersSheetItemsKeyDefault, rows),
                        ) { i -> ViewersSheetItemsContent(rows)(this, i) }
                    }
                }
            }
        }
    }
}

/** A round header control on the story. */
@Composable
internal fun HeaderButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        TgIcon(icon, Color.White, 24.dp, contentDescription = label)
    }
}

/** How long ago a story was posted, on the server's clock. */
fun storyAgo(createdAt: Long): String {
    val ago = (StoryStore.now() - createdAt).coerceAtLeast(0L)
    return when {
        ago < 60_000L -> L.t("همین الان", "just now")
        ago < 3_600_000L -> (ago / 60_000L).let { L.t("$it دقیقه پیش", "${it}m ago") }
        else -> (ago / 3_600_000L).let { L.t("$it ساعت پیش", "${it}h ago") }
    }
}

/**
 * Whether the story is kept from screenshots: never for the publisher or a channel's managers,
 * otherwise by the brand's or the channel's protect flag (protected when the channel is unknown).
 */
internal fun storyProtected(vm: AppViewModel, chatId: String): Boolean = when {
    vm.isPublisher -> false
    isBrandChat(chatId) -> StoryStore.brand.protect
    else -> ChannelStore.channel(chatId.removePrefix("ch:"))?.let { it.protectContent && !it.canManage } ?: true
}
