package com.lanvinix.marketpulse.ui.screens

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.UriImage
import com.lanvinix.marketpulse.ui.components.hatched
import com.lanvinix.marketpulse.ui.components.rememberAspect
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.mono
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.StatusBarOver
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Global overlays hosted above navigation: the push toast and the image lightbox.
 */
@Composable
fun ToastOverlay(vm: AppViewModel, modifier: Modifier = Modifier) {
    // The overlay is shown exactly while the view model holds a non-null toast; clearing it starts
    // the exit animation.
    val visible = vm.toast != null
    // The slide starts half the content's height below its resting place and lasts 250 ms
    // alongside the fade, while exit is a 200 ms fade with no slide.
    val spec = tween<IntOffset>(250)
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(spec) { it / 2 } + fadeIn(tween(250)),
        exit = fadeOut(tween(200)),
    ) {
        // ToastOverlayContent and everything inside it lay out with L.direction instead of the
        // direction inherited from the caller.
        CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
            ToastOverlayContent(vm)
        }
    }
}

/**
 * Keeps the viewer composed through its fade-out: while open it reads the view model directly, and
 * once closed it shows the last items and index cached while it was open, so the exiting frame
 * does not go blank.
 */
@Composable
fun LightboxOverlay(vm: AppViewModel, modifier: Modifier = Modifier) {
    val open = vm.lightboxOpen
    var lastItems by remember { mutableStateOf<List<String>>(emptyList()) }
    var lastIndex by remember { mutableStateOf(0) }
    // Cache the last open content so the fade-out keeps it on-screen.
    SideEffect {
        // SideEffect runs after each successful composition, so the cache only ever holds values
        // that were actually shown while open.
        if (open) {
            lastItems = vm.lightboxItems
            lastIndex = vm.lightboxIndex
        }
    }
    val items = if (open) vm.lightboxItems else lastItems
    val startIndex = if (open) vm.lightboxIndex else lastIndex

    AnimatedVisibility(
        visible = open,
        modifier = modifier,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(150)),
    ) {
        // An empty list renders nothing, which also keeps items.lastIndex below from being -1 in
        // coerceIn.
        if (items.isNotEmpty()) {
            LightboxContent(
                items = items,
                startIndex = startIndex.coerceIn(0, items.lastIndex),
                onPage = vm::setLightboxPage,
                onClose = vm::closeLightbox,
            )
        }
    }
}

/** Dark, minimal image viewer: full-bleed paging, pinch/double-tap zoom, fitted chrome. */
@Composable
private fun LightboxContent(
    items: List<String>,
    startIndex: Int,
    onPage: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The page count is read through a lambda, so a change in items.size is picked up without
    // recreating the pager state.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { items.size })
    // Snap to the requested page whenever the start index or item count changes.
    LaunchedEffect(startIndex, items.size) {
        // coerceAtLeast(0) keeps the range valid for an empty list, where the upper bound would
        // otherwise be -1.
        val target = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (pagerState.currentPage != target) pagerState.scrollToPage(target)
    }
    var zoomed by remember { mutableStateOf(false) }
    // Reports every change of the settled current page, including the initial one, so the view
    // model's index follows swipes.
    LaunchedEffect(pagerState.currentPage) { onPage(pagerState.currentPage) }
    // Viewer palette is fixed: a full-bleed dark backdrop regardless of theme.
    StatusBarOver(dark = true)

    // Children stack in order: pager first, then the close button and the bottom caption drawn on
    // top of it.
    Box(Modifier.fillMaxSize().background(ViewerBackdrop)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            // Paging is disabled while zoomed so pan gestures reach the image.
            userScrollEnabled = !zoomed,
        ) { page ->
            val item = items.getOrNull(page).orEmpty()
            if (item.startsWith("content://") || item.startsWith("file://")) {
                ZoomableImage(
                    item = item,
                    // Track the ON-SCREEN page so a settling neighbour can't flip chrome.
                    onZoomedChange = { if (page == pagerState.currentPage) zoomed = it },
                    onSingleTap = onClose,
                )
            } else {
                // Tapping the placeholder closes the viewer, matching a single tap on a real
                // image.
                LabelPlaceholder(item, onClose)
            }
        }

        // Close button, below the status bar.
        Box(
            Modifier
                .align(Alignment.TopStart).safeTopPadding().padding(14.dp)
                .size(38.dp).clip(CircleShape).background(Pal.scrim)
                .tap(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Ic.close, size = 16.dp, tint = Color.White)
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // i / n only when there is more than one image.
            if (items.size > 1) {
                // The counter is one-based: on the first of three images currentPage is 0 and the
                // text reads 1, then 3.
                T(
                    Fa.d(pagerState.currentPage + 1) + tr(" از ", " of ") + Fa.d(items.size),
                    vz(11.5, weight = FontWeight.SemiBold, color = ViewerText),
                    maxLines = 1,
                )
            }
            // Zoom hint, visible at open then fading out.
            var hintVisible by remember { mutableStateOf(true) }
            // Keyed on Unit, the timer runs once per time the viewer enters composition, so the
            // hint is hidden three seconds after opening and does not come back when paging.
            LaunchedEffect(Unit) { delay(3000); hintVisible = false }
            AnimatedVisibility(visible = hintVisible, exit = fadeOut(tween(500))) { OverlaysContent() }
        }
    }
}

// ---- zoom / pan ------------------------------------------------------------------------

private const val MAX_ZOOM = 5f

/**
 * A double tap from rest jumps straight to 2.6x, within the 1x to MAX_ZOOM range the pinch handler
 * enforces.
 */
private const val DOUBLE_TAP_SCALE = 2.6f

/** Pinch-to-zoom + pan + double-tap, image centred and aspect-fit (contain) in the box. */
@Composable
private fun ZoomableImage(
    item: String,
    onZoomedChange: (Boolean) -> Unit,
    onSingleTap: () -> Unit,
) {
    // Parsed once per item, so recompositions during zoom do not create a new Uri.
    val uri = remember(item) { Uri.parse(item) }
    // Latest known aspect ratio, read from the gesture handlers.
    val ratioState = rememberUpdatedState(rememberAspect(uri))
    // Scale and offset are keyed on item, so a pager slot reused for another image starts unzoomed
    // and centred.
    var scale by remember(item) { mutableFloatStateOf(1f) }
    var offset by remember(item) { mutableStateOf(Offset.Zero) }
    // The 1.01 margin treats scales that only float-rounding separates from 1 as unzoomed, the
    // same threshold both gesture handlers use.
    val isZoomed by remember(item) { derivedStateOf { scale > 1.01f } }
    // Larger decode while zoomed in, switched with hysteresis between 1.1x and 1.4x.
    var bigDecode by remember { mutableStateOf(false) }
    // With hysteresis, a scale of 1.2 keeps whichever decode size was already chosen, so small
    // pinches around one value do not flip the decode back and forth.
    LaunchedEffect(scale) {
        if (!bigDecode && scale > 1.4f) bigDecode = true
        else if (bigDecode && scale < 1.1f) bigDecode = false
    }
    // Fires only when the zoomed flag flips, not on every scale change.
    LaunchedEffect(isZoomed) { onZoomedChange(isZoomed) }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(item) {
                // A double tap while zoomed resets to 1x and centred; from rest it zooms around
                // the tapped point.
                detectTapGestures(
                    onTap = { onSingleTap() },
                    onDoubleTap = { tap ->
                        if (scale > 1.01f) {
                            scale = 1f; offset = Offset.Zero
                        } else {
                            // Pan so the tapped point moves under the viewport centre, then the
                            // clamp pulls it back to the Fit inset.
                            val dx = tap.x - size.width / 2f
                            // Because the graphics layer scales about the centre, a point dx from
                            // the centre lands at dx*s, and translating by -dx*(s-1) brings it
                            // back to dx, so the tapped point stays under the finger. Example: box
                            // 1000x2000, tap at x 800 gives dx 300 and a raw x offset of -480.
                            val dy = tap.y - size.height / 2f
                            scale = DOUBLE_TAP_SCALE.toFloat()
                            offset = clampOffset(
                                Offset(-dx * (DOUBLE_TAP_SCALE - 1f), -dy * (DOUBLE_TAP_SCALE - 1f)),
                                DOUBLE_TAP_SCALE.toFloat(),
                                size.width.toFloat(),
                                size.height.toFloat(),
                                ratioState.value,
                            )
                        }
                    },
                )
            }
            .pointerInput(item) {
                // Pinch-zoom and pan, clamped to the fitted image.
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even when another handler
                    // has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // At rest a one-finger drag yields zoom 1 and is left unconsumed so the
                        // pager can swipe; any pinch, or any movement while zoomed, is handled
                        // here.
                        if (zoom != 1f || scale > 1.01f) {
                            val newScale = (scale * zoom).coerceIn(1f, MAX_ZOOM)
                            scale = newScale
                            // Dropping back to 1x also recentres, so an unzoomed image is never
                            // left shifted.
                            offset = if (newScale <= 1.01f) Offset.Zero else clampOffset(
                                offset + pan,
                                newScale,
                                size.width.toFloat(),
                                size.height.toFloat(),
                                ratioState.value,
                            )
                            // Consuming moved pointers keeps the pager and other handlers from
                            // also acting on the same pan or pinch.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        UriImage(
            uri = uri,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling is done in the graphics layer around the centre, so it never
                    // re-measures or re-decodes. Only maxEdge changes the decode.
                    scaleX = scale
                    // scaleX and scaleY stay equal, so zoom never distorts the image's aspect.
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
            shape = 0.dp,
            scale = ContentScale.Fit,
            maxEdge = if (bigDecode) 2400 else 1600,
        )
    }
}

/** Placeholder for label-only entries: the label and a caption over a hatched panel. */
@Composable
private fun LabelPlaceholder(item: String, onClose: () -> Unit) {
    // The padding comes after tap in the chain, so the whole screen, margins included, closes the
    // viewer.
    Box(
        Modifier.fillMaxSize().tap(onClick = onClose).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth().height(340.dp)
                .clip(RoundedCornerShape(14.dp)).hatched(10.dp)
                .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp)),
            verticalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            T(item, mono(11.5))
            T("تصویر تحلیل در اندازه کامل", vz(11.5, color = Pal.muted3))
        }
    }
}

/**
 * Keeps the scaled content inside the Fit-aspect frame so the image never drifts into black.
 *
 * @param boxW Viewport width (px).
 * @param boxH Viewport height (px).
 * @param ratio width / height, or null to fall back to the viewport's aspect; <=0 yields no offset.
 */
internal fun clampOffset(
    raw: Offset, scale: Float, boxW: Float, boxH: Float, ratio: Float?,
): Offset {
    // An unmeasured or zero-size viewport gives no room to pan.
    if (boxW <= 0f || boxH <= 0f) return Offset.Zero
    val r = ratio ?: (boxW / boxH)
    if (r <= 0f) return Offset.Zero
    // Fit places the image at the largest size that fits the box: width-limited when boxH*r is at
    // least boxW, height-limited otherwise.
    val contentW = min(boxW, boxH * r)
    val contentH = contentW / r
    // Each limit is half of how far the scaled content overflows the box. Example: box 1000x2000,
    // ratio 2, scale 2.6 gives content 1000x500, maxX (2600-1000)/2 = 800 and maxY 0, so vertical
    // pan is locked.
    val maxX = max(0f, (contentW * scale - boxW) / 2f)
    val maxY = max(0f, (contentH * scale - boxH) / 2f)
    // With a limit of 0 both bounds collapse to 0, so the offset on that axis is forced to zero.
    return Offset(raw.x.coerceIn(-maxX, maxX), raw.y.coerceIn(-maxY, maxY))
}

/**
 * The backdrop stays black in every theme, to match the dark status bar requested by
 * StatusBarOver(dark = true).
 */
private val ViewerBackdrop = Color.Black

/**
 * White at 72 percent alpha for text drawn over the black backdrop, used here by the page counter.
 */
internal val ViewerText = Color.White.copy(alpha = 0.72f)
