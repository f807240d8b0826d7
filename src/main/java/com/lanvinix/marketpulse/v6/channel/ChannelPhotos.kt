/*
 * Shows a fullscreen, swipeable viewer for a channel's photo list read from ChannelProfileStore,
 * with drag-down to close, pinch and double-tap zoom, a dot strip and a per-photo action menu. The
 * screen keeps the id of the selected photo in step with the pager, so when the store hands back a
 * changed list the pager lands on the same picture or a neighbour. ZoomablePhoto reports when it
 * becomes zoomed; the screen then locks the pager, hides the dots and ignores drag-to-close, while
 * zoomClamp bounds every pan. The menu actions call into the store or run saveToGallery and
 * sharePhoto, which do their file work on the IO dispatcher.
 */
package com.lanvinix.marketpulse.v6.channel

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.StatusBarOver
import com.lanvinix.marketpulse.v6.chats.sysProtectFor
import com.lanvinix.marketpulse.v6.server.ChannelStore
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** Fullscreen channel-photo viewer: swipe between photos, main is the first (default) one. */
@Composable
fun ChannelPhotosScreen(vm: AppViewModel, chatId: String, index: Int) {
    val context = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // The profile is null until the store holds an entry for this chat, so photos start empty and
    // the screen shows a spinner until refresh fills it.
    val profile = ChannelProfileStore.profiles[chatId]
    LaunchedEffect(chatId) { ChannelProfileStore.refresh(context, chatId) }
    val photos = profile?.photos ?: emptyList()
    val canEdit = profile?.canEdit == true
    // Because && binds tighter than ||, this reads as (channel chat, not an editor, and the
    // channel protects content or is unknown) or (not an editor and sysProtectFor says so); an
    // unknown channel counts as protected.
    val protect = chatId.startsWith("ch:") && !canEdit &&
        (ChannelStore.channel(chatId.removePrefix("ch:"))?.protectContent ?: true) ||
        !canEdit && sysProtectFor(vm, chatId)

    DarkSystemBars()

    var controlsVisible by remember { mutableStateOf(true) }
    var showMenu by remember { mutableStateOf(false) }
    var menuPhoto by remember { mutableStateOf<ChannelProfileApi.Photo?>(null) }
    var pagerLocked by remember { mutableStateOf(false) }
    val slide = remember { Animatable(0f) }
    var zoomScale by remember { mutableFloatStateOf(1f) }
    var hadPhotos by remember { mutableStateOf(false) }
    // Keyed on emptiness, so it runs only when the list flips between empty and non-empty;
    // hadPhotos tells an initial load apart from deleting the last photo, and only the latter
    // closes the screen.
    LaunchedEffect(photos.isEmpty()) {
        if (photos.isNotEmpty()) hadPhotos = true
        else if (hadPhotos) nav.popAnimated(scope)
    }
    // Clamps the requested index into the list; with no photos the upper bound becomes max(-1, 0)
    // = 0, and index 7 with 3 photos gives page 2.
    val startPage = index.coerceIn(0, (photos.size - 1).coerceAtLeast(0))
    val pagerState = rememberPagerState(startPage, pageCount = { photos.size })
    // Track the photo by id so a replace/delete keeps us on the same picture.
    var selectedId by remember { mutableStateOf(photos.getOrNull(pagerState.currentPage)?.id) }
    // The settledPage collector below runs for the whole life of the pager, so it reads the latest
    // list through this holder instead of a captured one.
    val photosNow by rememberUpdatedState(photos)
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            // Before any photo has loaded there is nothing to select yet.
            if (photosNow.isEmpty()) return@collect
            // The "p$page" fallback matches the pager key used for a page without a photo.
            selectedId = photosNow.getOrNull(page)?.id ?: "p$page"
        }
    }
    // Runs on every new list and moves the pager to where the selected id now sits. For example,
    // viewing B on page 1 of [A, B, C], deleting A gives [B, C] and scrolls to page 0.
    LaunchedEffect(photos) {
        if (photos.isEmpty()) return@LaunchedEffect
        val sel = selectedId
        // A null selection means no photo was ever selected, typically the first non-empty list,
        // so the requested index is used instead.
        if (sel == null) {
            val target = index.coerceIn(0, photos.size - 1)
            if (target != pagerState.currentPage) pagerState.scrollToPage(target)
            selectedId = photos[target].id
            return@LaunchedEffect
        }
        val at = photos.indexOfFirst { it.id == sel }
        when {
            at >= 0 -> if (at != pagerState.currentPage) pagerState.scrollToPage(at)
            else -> { // the photo we were viewing vanished: stay on this INDEX slot
                // With [A, B, C] on page 2 and C gone, the list is [A, B] and page 2 clamps to 1,
                // selecting B.
                val near = pagerState.currentPage.coerceIn(0, photos.size - 1)
                if (near != pagerState.currentPage) pagerState.scrollToPage(near)
                selectedId = photos[near].id
            }
        }
    }
    val current = photos.getOrNull(pagerState.currentPage)
    // Drag down to close; not while a photo is zoomed (pager locked) or pinched.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .pointerInput(Unit) {
                // The gesture loop sees events regardless of consumption (requireUnconsumed =
                // false); zoomScale restarts at 1 per gesture and multiplies in every event's
                // zoom, so any pinch blocks the slide for the rest of that gesture.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    zoomScale = 1f
                    do {
                        val event = awaitPointerEvent()
                        zoomScale *= event.calculateZoom()
                        val pan = event.calculatePan()
                        // Only a single-finger, mostly vertical drag with the pager unlocked moves
                        // the page, and the offset never goes below 0, so dragging up does
                        // nothing.
                        if (!pagerLocked && event.changes.size == 1 && zoomScale == 1f && abs(pan.y) > abs(pan.x)) {
                            scope.launch { slide.snapTo((slide.value + pan.y).coerceAtLeast(0f)) }
                        }
                    } while (event.changes.any { it.pressed })
                    scope.launch {
                        // Releasing past one fifth of the height closes the screen: on a 2000 px
                        // tall box that is 400 px; otherwise the page animates back to 0.
                        if (slide.value > size.height / 5f) nav.popAnimated(scope) else slide.animateTo(0f)
                    }
                }
            },
    ) {
        if (photos.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The "no photos" text appears only once loading is finished and a profile exists;
                // every other empty state shows the spinner.
                if (ChannelProfileStore.loading[chatId] != true && profile != null) {
                    T(tr("این کانال هنوز عکسی ندارد", "This channel has no photos yet"),
                        tg(15f, color = Color.White))
                } else CircularProgressIndicator(Modifier.size(34.dp), color = Color.White, strokeWidth = 3.dp)
            }
        } else {
            // One page on each side stays composed so neighbours can decode ahead, swiping is off
            // while a photo is zoomed, and pages are keyed by photo id so each photo keeps its own
            // page state when the list reorders.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().graphicsLayer { translationY = slide.value },
                beyondViewportPageCount = 1,
                userScrollEnabled = !pagerLocked,
                key = { page -> photosNow.getOrNull(page)?.id ?: "p$page" },
            ) { page ->
                ZoomablePhoto(photo = photos[page],
                    onTap = { controlsVisible = !controlsVisible },
                    onZoomed = { pagerLocked = it })
            }
        }

        // Top bar: back, position counter and the photo menu.
        AnimatedVisibility(controlsVisible, enter = fadeIn(tween(150)), exit = fadeOut(tween(150))) {
            Row(
                Modifier.fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent)))
                    .statusBarsPadding().padding(4.dp, 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow is three strokes meeting at the left-middle point: the shaft and
                // two arms.
                IconButton({ nav.popAnimated(scope) }) {
                    Canvas(Modifier.size(22.dp)) {
                        val w = size.width; val h = size.height
                        val stroke = w * 0.09f
                        drawLine(Color.White, Offset(w * 0.85f, h * 0.5f), Offset(w * 0.15f, h * 0.5f), stroke)
                        drawLine(Color.White, Offset(w * 0.45f, h * 0.2f), Offset(w * 0.15f, h * 0.5f), stroke)
                        drawLine(Color.White, Offset(w * 0.45f, h * 0.8f), Offset(w * 0.15f, h * 0.5f), stroke)
                    }
                }
                // The counter is 1-based, so page 0 of 4 reads "1 / 4".
                Text(if (photos.isEmpty()) "" else "${pagerState.currentPage + 1} / ${photos.size}",
                    Modifier.weight(1f).padding(start = 6.dp), color = Color.White, fontSize = 15.sp)
                // Shown to editors or on unprotected chats; in both cases the menu below has at
                // least one action (delete or share).
                if (current != null && (canEdit || !protect)) IconButton({ showMenu = true }) {
                    Canvas(Modifier.size(22.dp)) {
                        val w = size.width; val h = size.height
                        listOf(0.2f, 0.5f, 0.8f).forEach {
                            drawCircle(Color.White, radius = w * 0.1f, center = Offset(w * 0.5f, h * it))
                        }
                    }
                }
            }
        }

        // Bottom strip (only with several photos): one dot per photo, the list follows
        // the pager; tap a dot to jump to that photo.
        if (photos.size > 1) {
            AnimatedVisibility(controlsVisible && !pagerLocked, modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(tween(150)), exit = fadeOut(tween(150))) {
                val listState = rememberLazyListState()
                // Scrolls the dot strip so the current photo's dot stays visible as the pager
                // moves.
                LaunchedEffect(pagerState.currentPage) { listState.animateScrollToItem(pagerState.currentPage) }
                LazyRow(
                    Modifier.fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                        .navigationBarsPadding().padding(vertical = 12.dp),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    itemsIndexed(photos, key = { _, p -> p.id }) { i, _ ->
                        val active = pagerState.currentPage == i
                        Box(Modifier
                            .size(if (active) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(if (active) Color.White else Color.White.copy(alpha = 0.5f))
                            .pointerInput(i) {
                                // The tap handler is keyed on i so it restarts with the right
                                // target if this dot's index changes.
                                detectTapGestures(onTap = { scope.launch { pagerState.animateScrollToPage(i) } })
                            })
                    }
                }
            }
        }
    }

    // Menu for the current photo. On a protected chat the content options (save/share)
    // are left out.
    current?.let { photo ->
        if (showMenu) {
            // The main photo is the first one in the list.
            val isMain = photos.firstOrNull()?.id == photo.id
            val actions = buildList<Pair<String, () -> Unit>> {
                if (canEdit && !isMain) add(tr("انتخاب به عنوان عکس اصلی", "Set as main photo") to {
                    // Store errors come back through the callback as a toast; the success toast
                    // below is shown as soon as the call is issued.
                    ChannelProfileStore.setMain(context, chatId, photo.id) { vm.showToast(it, false) }
                    vm.showToast(L.t("عکس اصلی کانال عوض شد", "Main photo changed"))
                })
                // The API 29 gate mirrors saveToGallery, which returns false below that level.
                if (!protect && Build.VERSION.SDK_INT >= 29) add(
                    tr("ذخیره در گالری", "Save to gallery") to {
                        scope.launch { savePhotoAndToast(context, photo, vm) }
                    })
                if (!protect) add(tr("هم\u200Cرسانی", "Share") to {
                    scope.launch { sharePhotoAndToast(context, photo, vm) }
                })
                // Delete only opens the confirmation menu by setting menuPhoto; nothing is removed
                // yet.
                if (canEdit) add(tr("حذف عکس", "Delete photo") to { menuPhoto = photo })
            }
            if (actions.isNotEmpty()) {
                BottomMenu(tr("عکس کانال", "Channel photo"), actions) { showMenu = false }
            }
        }
    }

    menuPhoto?.let { photo ->
        val isMain = photos.firstOrNull()?.id == photo.id && photos.size > 1
        BottomMenu(
            if (isMain) tr("این عکس حذف شود؟ عکس بعدی عکس اصلی کانال می\u200Cشود.",
                "Delete this photo? The next one becomes the main photo.")
            else tr("این عکس حذف شود؟", "Delete this photo?"),
            listOf(
                tr("حذف عکس", "Delete photo") to {
                    // Pick the neighbour to land on before the photo is removed.
                    val list = photos
                    val at = list.indexOfFirst { it.id == photo.id }
                    // Lands on the next photo, else the previous one: deleting index 2 of 3
                    // selects index 1, and deleting the only photo gives null, after which the
                    // emptied list closes the screen.
                    val succ = list.getOrNull(at + 1)?.id ?: list.getOrNull(at - 1)?.id
                    // Set before the delete so that, when the new list arrives, the list-change
                    // effect finds this id and scrolls to it.
                    selectedId = succ
                    ChannelProfileStore.delete(context, chatId, photo.id) { vm.showToast(it, false) }
                },
                tr("انصراف", "Cancel") to {},
            ),
        ) { menuPhoto = null }
    }
}

/** Light system-bar icons over the dark viewer. */
@Composable
private fun DarkSystemBars() {
    StatusBarOver(true)
    val view = LocalView.current
    // Turns the navigation-bar icons light for the black background; on dispose they are set back
    // to dark icons, not to whatever they were before.
    DisposableEffect(view) {
        val window = view.context.findActivity()?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.isAppearanceLightNavigationBars = false
        onDispose { controller?.isAppearanceLightNavigationBars = true }
    }
}

/** Walks the wrapper chain down to the hosting activity, if any. */
private fun Context.findActivity(): Activity? {
    var ctx = this
    // The loop ends at the first context that is not a wrapper; if no Activity was met on the way,
    // there is no window to style.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** Pinch-zoom + pan + double-tap, clamped to the photo's natural bounds. */
@Composable
internal fun ZoomablePhoto(photo: ChannelProfileApi.Photo, onTap: () -> Unit, onZoomed: (Boolean) -> Unit) {
    // Zoom and pan are remembered per photo id, so a page slot reused for another photo starts
    // unzoomed.
    val scale = remember(photo.id) { mutableFloatStateOf(1f) }
    val offset = remember(photo.id) { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    // Width over height, e.g. 1600 x 900 gives about 1.78; a missing or non-positive side falls
    // back to a square ratio of 1.
    val ratio = if ((photo.width ?: 0) > 0 && (photo.height ?: 0) > 0)
        photo.width!!.toFloat() / photo.height!!
    else 1f
    // The 1.01 threshold keeps tiny float drift around 1 from counting as zoomed.
    val isZoomed by remember(photo.id) { derivedStateOf { scale.floatValue > 1.01f } }
    // Fires only on the zoomed/not-zoomed transition, not on every scale tick.
    LaunchedEffect(isZoomed) { onZoomed(isZoomed) }
    // Decode at a higher resolution once zoomed in.
    val full = rememberPhotoBitmap(photo.path, if (scale.floatValue > 1.4f) 2048 else 1024)
    val preview = full ?: PhotoBitmaps.peek(photo.path, 128)
    Box(
        Modifier.fillMaxSize()
            // One detector for double-tap (zoom toggle, centred on the tap) and
            // single tap (controls).
            .pointerInput(photo.id) {
                detectTapGestures(
                    onDoubleTap = { tap: androidx.compose.ui.geometry.Offset ->
                        if (scale.floatValue > 1.01f) {
                            scale.floatValue = 1f; offset.value = androidx.compose.ui.geometry.Offset.Zero
                        } else {
                            // Scaling about the centre moves a point cx away from it to cx * 2.6;
                            // shifting by -cx * 1.6 puts it back under the finger. For a 1000 px
                            // wide box tapped at x = 700, cx = 200 and the shift is -320 before
                            // clamping.
                            scale.floatValue = 2.6f
                            val cx = tap.x - size.width / 2f
                            val cy = tap.y - size.height / 2f
                            // Centre the zoom on the double-tap point, inside bounds.
                            offset.value = zoomClamp(ratio, androidx.compose.ui.geometry.Offset(-cx * (2.6f - 1f), -cy * (2.6f - 1f)), 2.6f, size.width.toFloat(), size.height.toFloat())
                        }
                    },
                    onTap = { onTap() },
                )
            }
            .pointerInput(photo.id) {
                awaitEachGesture {
                    // Stays false while one finger drags an unzoomed photo, so those events are
                    // left to the pager; once set it holds for the rest of the gesture.
                    var committed = false
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        if (pressed.isEmpty()) break
                        // Once zoomed, own the events (no pager swipe); before that,
                        // don't touch single-finger drags at all (the pager needs them).
                        if (!committed && (scale.floatValue > 1.01f || pressed.size >= 2)) committed = true
                        if (committed) {
                            val zoom = event.calculateZoom()
                            if (zoom != 1f || pressed.size >= 2) {
                                // Scale stays within 1 to 5; the zoom factor is applied only when
                                // it changed or two fingers are down.
                                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                            }
                            val pan = event.calculatePan()
                            // Pan and consumption happen only while zoomed, so at scale 1 the
                            // events remain unconsumed for the pager and the close drag.
                            if (scale.floatValue > 1.01f) {
                                offset.value = zoomClamp(ratio, offset.value + pan, scale.floatValue,
                                    size.width.toFloat(), size.height.toFloat())
                                event.changes.forEach { it.consume() }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (full != null || preview != null) {
            Image(
                (full ?: preview)!!, null,
                Modifier.fillMaxSize().graphicsLayer {
                    scaleX = scale.floatValue; scaleY = scale.floatValue
                    translationX = offset.value.x; translationY = offset.value.y
                },
                contentScale = ContentScale.Fit,
            )
        } else {
            CircularProgressIndicator(Modifier.size(30.dp), color = Color.White, strokeWidth = 2.5.dp)
        }
    }
}

/** Clamp a pan offset so the zoomed photo never shows empty background. */
internal fun zoomClamp(ratio: Float, pan: androidx.compose.ui.geometry.Offset, scale: Float, w: Float, h: Float): androidx.compose.ui.geometry.Offset {
    if (w <= 0 || h <= 0) return androidx.compose.ui.geometry.Offset.Zero
    // The on-screen size under ContentScale.Fit: the box width, or the height times the ratio if
    // narrower.
    val fitW = minOf(w, h * ratio)
    val fitH = fitW / ratio
    // How far the scaled photo overhangs each side. With w = 1000, h = 2000, ratio 1.5 and scale
    // 2.6: fitW = 1000, fitH ≈ 667, maxX = 800, and maxY is negative so it becomes 0, locking
    // vertical pan until the photo is taller than the box.
    val maxX = ((fitW * scale - w) / 2f).coerceAtLeast(0f)
    val maxY = ((fitH * scale - h) / 2f).coerceAtLeast(0f)
    return androidx.compose.ui.geometry.Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** Save the photo's file to the public Pictures gallery. */
internal suspend fun saveToGallery(context: Context, photo: ChannelProfileApi.Photo): Boolean = withContext(Dispatchers.IO) {
    if (Build.VERSION.SDK_INT < 29) return@withContext false
    try {
        val bytes = ImageCache.bytes(context, photo.path) ?: return@withContext false
        // The extension is taken from the path, with "jpg" when there is no dot; anything other
        // than png or webp is saved as JPEG.
        val ext = photo.path.substringAfterLast('.', "jpg").lowercase()
        val mime = when (ext) { "png" -> "image/png"; "webp" -> "image/webp"; else -> "image/jpeg" }
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "sampleco-${System.currentTimeMillis()}.$ext")
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime)
            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/SampleCo")
            // MediaStore keeps the entry pending, hidden from other apps, until the bytes are
            // written and this flag is cleared below.
            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A failed insert returns false before anything is written.
        val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
        resolver.openOutputStream(uri)?.use { it.write(bytes) }
        values.clear(); values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    } catch (_: Throwable) { false }
}

/** Share the photo file via the system share sheet. */
internal suspend fun sharePhoto(context: Context, photo: ChannelProfileApi.Photo): Boolean {
    // File IO (and the per-share cleanup scan) off the main thread.
    val file = withContext(Dispatchers.IO) { try {
        val bytes = ImageCache.bytes(context, photo.path) ?: return@withContext null
        val dir = java.io.File(context.cacheDir, "docs/share").apply { mkdirs() }
        // Keep the share cache small: drop anything over an hour old.
        dir.listFiles()?.forEach { if (it.lastModified() < System.currentTimeMillis() - 3_600_000L) it.delete() }
        val ext = photo.path.substringAfterLast('.', "jpg").lowercase()
        // A fixed name, so each share overwrites the earlier file with the same extension.
        val out = java.io.File(dir, "sampleco-photo.$ext")
        out.writeBytes(bytes)
        out
    } catch (_: Throwable) { null } }
    if (file == null) return false
    return try {
        // getUriForFile throws unless a FileProvider with this authority covers the share
        // directory; that throw, like a failed startActivity, makes the function return false.
        val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "image/*"; putExtra(android.content.Intent.EXTRA_STREAM, uri)
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is added because the context passed in need not be an Activity.
        context.startActivity(android.content.Intent.createChooser(send, L.t("ارسال عکس به", "Send photo to")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Throwable) { false }
}
