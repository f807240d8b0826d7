/*
 * Draws a video player's overlay and turns touches on it into playback callbacks. Small helpers
 * format clock times and speed labels and split a tap into thirds, while the button, chip and pill
 * composables render fixed-size controls, most on a shared translucent background. PlayerChrome
 * layers its groups over the video and shows them according to visible, full, loading and failed.
 * YtSeekBar keeps its own drag state and reports scrub positions in milliseconds through callbacks
 * that start, move and end a scrub. On the input side, videoGesture sorts one touch session into a
 * tap, hold, vertical drag, pinch or zoomed pan and may return a fling velocity, and flingPan
 * glides a velocity out as pan steps until the view is no longer zoomed.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

import java.util.Locale
import kotlin.math.abs
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.layout.ContentScale
import com.lanvinix.marketpulse.ui.components.RemoteChart
import com.lanvinix.marketpulse.v6.tr
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.ui.components.UriImage
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.animation.splineBasedDecay
import kotlinx.coroutines.coroutineScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker

private const val FLING_MIN_DP = 400

/**
 * Red used for the played progress, the seek thumb and the collapsed progress line.
 */
val ytRed = Color(0xFFFF0000)

internal val Scrim = Color(0x4D000000)
/**
 * Translucent black behind the round buttons, speed chip, action buttons, more-videos chip and
 * spinner circle; RoundButton takes it as its default background.
 */
internal val CircleBg = Color(0x59000000)
internal val White70 = Color(0xB3FFFFFF)

/**
 * Playback speeds in quarter steps from 0.25 to 2. Because 1f is among them, speedText's Normal
 * label can appear.
 */
val SpeedSteps = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

// ── helpers ───────────────────────────────────────────────────────────────────

fun ytClock(ms: Int): String {
    // Negative times clamp to zero and milliseconds truncate to whole seconds. For example,
    // 3725000 ms gives s=3725, h=1, m=2 and sec=5, so "1:02:05"; 65000 ms gives "1:05", and any
    // negative value gives "0:00".
    val s = (ms.coerceAtLeast(0) / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    // Hours appear only when non-zero. Locale.US keeps ASCII digits whatever the device locale.
    return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
    else "%d:%02d".format(Locale.US, m, sec)
}

fun speedText(s: Float): String {
    // Speeds within 0.01 of 1 get the localized label instead of a number, which also absorbs
    // float drift around 1.
    if (abs(s - 1f) < 0.01f) return L.t("عادی", "Normal")
    // Truncates toward zero. For 1.5 this gives 1, so the check below sees 1.5 != 1.0 and prints
    // "1.5x"; 2f prints "2x" and 0.25f prints "0.25x".
    val whole = s.toInt()
    // Whole speeds print without a fraction, others drop trailing zeros.
    return (if (s == whole.toFloat()) whole.toString() else s.toString().trimEnd('0').trimEnd('.')) + "x"
}

/** Which third of a [width]-wide frame the tap at [x] hit: -1 left, 1 right, 0 the middle. */
fun tapSide(x: Float, width: Int): Int = when {
    // A zero or negative width yields 0 rather than a side. With width 900, x=200 is below 300 and
    // gives -1, x=700 is above 600 and gives 1, and x=450 gives 0.
    width <= 0 -> 0
    x < width / 3f -> -1
    x > width * 2f / 3f -> 1
    else -> 0
}

// ── composables: circular / bare / chip buttons ───────────────────────────────

@Composable
fun RoundButton(icon: ImageVector, diameter: Dp, iconSize: Dp, description: String, background: Color = CircleBg, onClick: () -> Unit) {
    // clip comes before background, so the fill is a circle of the caller's diameter. The icon is
    // centred and always white.
    Box(
        modifier = Modifier.size(diameter).clip(CircleShape).background(background).press(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TgIcon(icon, Color.White, iconSize, contentDescription = description) }
}

@Composable
fun BareButton(icon: ImageVector, iconSize: Dp, description: String, onClick: () -> Unit) {
    // A fixed 48dp circular touch target with no fill; only the icon size varies.
    Box(modifier = Modifier.size(48.dp).clip(CircleShape).press(onClick = onClick), contentAlignment = Alignment.Center) {
        TgIcon(icon, Color.White, iconSize, contentDescription = description)
    }
}

@Composable
fun SpeedChip(label: String, onClick: () -> Unit) {
    // Clip precedes press and padding, so the whole rounded pill, padding included, takes the
    // click.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(CircleBg).press(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(YtIcons.speed, Color.White, 16.dp)
        Spacer(Modifier.width(4.dp))
        T(label, style = tg(13f, FontWeight.Bold, Color.White, 16f).ltr(), maxLines = 1)
    }
}

/**
 * Seek bar with track, buffered and progress fills, a thumb and a time bubble
 * shown while scrubbing. [edge] draws the track at the bottom edge instead of centred.
 */
@Composable
fun YtSeekBar(
    positionMs: Int,
    durationMs: Int,
    bufferedFrac: Float,
    enabled: Boolean,
    edge: Boolean,
    onScrubStart: () -> Unit,
    onScrub: (Int) -> Unit,
    onScrubEnd: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drag state lives here, not in the caller. While a finger is down the bar shows dragFrac and
    // ignores positionMs, so playback updates cannot pull the thumb away from the finger.
    var dragging by remember { mutableStateOf(false) }
    var dragFrac by remember { mutableFloatStateOf(0f) }
    val onStart by rememberUpdatedState(onScrubStart)
    val onScr by rememberUpdatedState(onScrub)
    val onEnd by rememberUpdatedState(onScrubEnd)

    // Progress fraction used for drawing and for the bubble. For example, 30000 of 120000 ms gives
    // 0.25. A zero or negative duration gives 0, and a position past the end clamps to 1.
    val frac = when {
        dragging -> dragFrac
        durationMs > 0 -> (positionMs / durationMs.toFloat()).coerceIn(0f, 1f)
        else -> 0f
    }

    // While scrubbing, the track grows from 3dp to 5dp and the thumb from 13dp to 18dp over 120
    // ms; both shrink back on release.
    val trackH by animateDpAsState(if (dragging) 5.dp else 3.dp, tween(120), label = "track")
    val thumbSize by animateDpAsState(if (dragging) 18.dp else 13.dp, tween(120), label = "thumb")

    // Callbacks are read through rememberUpdatedState, so only canSeek and
    // durationMs restart the gesture handler.
    val canSeek = enabled && durationMs > 0

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .pointerInput(canSeek, durationMs) {
                // Read-only bar (no duration / disabled): never consume touches.
                if (!canSeek) return@pointerInput
                // Maps a touch x to a 0..1 fraction of the measured width. The width is floored at
                // 1 px, so a zero width cannot divide by zero, and touches beyond either end
                // clamp. On a 1000 px bar with durationMs 60000, x=250 gives 0.25 and a scrub to
                // 15000 ms.
                fun fracAt(x: Float): Float =
                    (x / size.width.toFloat().coerceAtLeast(1f)).coerceIn(0f, 1f)
                awaitEachGesture {
                    // The down is consumed, and the touch point becomes a seek immediately, before
                    // any movement.
                    val down = awaitFirstDown()
                    down.consume()
                    dragging = true
                    dragFrac = fracAt(down.position.x)
                    onStart(); onScr((dragFrac * durationMs).toInt())
                    try {
                        do {
                            val event = awaitPointerEvent()
                            // Only the finger that started the scrub drives it. If that pointer is
                            // missing from an event, the loop ends as a release.
                            val moved = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (moved.pressed) {
                                dragFrac = fracAt(moved.position.x)
                                onScr((dragFrac * durationMs).toInt())
                                moved.consume()
                            }
                        } while (moved.pressed)
                    } finally {
                        // Runs in finally, so a cancelled gesture still reports the last dragged
                        // position and clears dragging. This covers a restart of the handler when
                        // canSeek or durationMs change.
                        onEnd((dragFrac * durationMs).toInt())
                        dragging = false
                    }
                }
            },
    ) {
        // Width in pixels from the constraints, used to place the time bubble outside the canvas.
        val wPx = constraints.maxWidth.toFloat()

        Canvas(Modifier.fillMaxSize()) {
            val h = trackH.toPx()
            val th = thumbSize.toPx()
            val w = size.width
            // With edge, the track centre sits half the current thumb plus 1 px above the bottom,
            // so the thumb stays inside the 30dp box. Otherwise the track is centred vertically.
            val cy = if (edge) size.height - th / 2f - 1f else size.height / 2f
            val top = cy - h / 2f
            // A radius of half the height gives every fill fully rounded ends.
            val cr = CornerRadius(h / 2f)
            // Unbuffered background
            drawRoundRect(Color(0x4DFFFFFF), topLeft = Offset(0f, top),
                size = Size(w, h), cornerRadius = cr)
            // Buffered
            val bf = bufferedFrac.coerceIn(0f, 1f)
            // Buffered and progress fills are skipped at 0. Progress is painted after the buffered
            // fill, so red covers the lighter grey.
            if (bf > 0f) drawRoundRect(Color(0x80FFFFFF), topLeft = Offset(0f, top),
                size = Size(w * bf, h), cornerRadius = cr)
            // Progress (YouTube red)
            if (frac > 0f) drawRoundRect(ytRed, topLeft = Offset(0f, top),
                size = Size(w * frac, h), cornerRadius = cr)
            // Thumb — only when seeking is enabled.
            if (enabled) {
                val r = th / 2f
                // The thumb centre is clamped 0.4 radius in from each end, so at 0 or 1 only part
                // of the circle overhangs the track end. With a 13dp thumb the radius is 6.5dp and
                // the inset 2.6dp.
                val tx = (w * frac).coerceIn(r * 0.4f, w - r * 0.4f)
                drawCircle(ytRed, radius = r, center = Offset(tx, cy))
            }
        }

        // Scrub time bubble
        if (dragging) {
            // The bubble is 64dp wide, centred on the progress point and clamped inside the bar.
            // On a 1000 px bar at density 2 the bubble is 128 px, so frac 0.5 places it at 436,
            // frac 0 at 0 and frac 1 at 872.
            val density = LocalDensity.current
            val bubbleWPx = with(density) { 64.dp.toPx() }
            val bubbleX = (frac * wPx - bubbleWPx / 2f).coerceIn(0f, (wPx - bubbleWPx).coerceAtLeast(0f))
            // A -38dp vertical offset lifts the bubble above the 30dp bar.
            Box(
                modifier = Modifier
                    .offset { IntOffset(bubbleX.roundToInt(), (-38).dp.roundToPx()) }
                    .width(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC000000))
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the scrub target rather than the playback position, since frac equals
                // dragFrac while dragging.
                T(ytClock((frac * durationMs).toInt()), style = ltr(tg(13.5f, FontWeight.Bold, Color.White, 17f)), maxLines = 1)
            }
        }
    }
}

private fun ytSeekBarFlag(state: MutableState<Boolean>): Boolean =
    state.value

internal fun setYtSeekBarFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun ytSeekBarProgress(state: MutableFloatState): Float =
    state.floatValue

/**
 * The player's overlay chrome. [visible] fades the overlay groups in and out; while they are
 * hidden outside of [full] screen, a thin progress line is drawn along the bottom edge.
 */
@Composable
fun PlayerChrome(
    m: ChromeModel,
    visible: Boolean,
    full: Boolean,
    modifier: Modifier = Modifier,
    inset: Dp = 0.dp
) {
    // The chrome is always laid out left-to-right, whatever the surrounding direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Children draw in this order: the fog lies beneath the top, centre and bottom groups, and
        // the collapsed line comes last.
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(tween(150)),
                exit = fadeOut(tween(200)),
            ) {
                PillFog(full = full)
            }
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(tween(150)),
                exit = fadeOut(tween(200)),
            ) {
                // inset goes to the top and bottom groups as nonFullscreenNavOffset; the centre
                // group does not receive it.
                PillIdentityCluster(full = full, nonFullscreenNavOffset = inset, model = m)
            }
            // The top and bottom groups follow visible alone. A failed model drops the centre
            // group from composition entirely, and while loading it fades out even if the chrome
            // is visible.
            if (!m.failed) {
                AnimatedVisibility(
                    visible = visible && !m.loading,
                    modifier = Modifier.align(Alignment.Center),
                    enter = fadeIn(tween(150)),
                    exit = fadeOut(tween(200)),
                ) {
                    PillTerminalWindow(full = full, model = m)
                }
            }
            AnimatedVisibility(visible = visible, modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(tween(150)), exit = fadeOut(tween(200))) {
                PillBottomCluster(model = m, full = full, nonFullscreenNavOffset = inset)
            }
            // Drawn only outside full screen, only while the chrome is hidden and only with a
            // positive duration, so the division below never has a zero divisor.
            if (!full && !visible && m.durationMs > 0) {
                // Collapsed progress line: track, buffered part, then played part.
                Canvas(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(2.dp)) {
                    // Played fraction: position 30000 over duration 120000 gives 0.25, drawn over
                    // a quarter of the width. The buffered fraction below is clamped to 0..1 the
                    // same way.
                    val f = (m.clock.position.toFloat() / m.durationMs).coerceIn(0f, 1f)
                    drawRect(Color(0x4DFFFFFF))
                    drawRect(Color(0x80FFFFFF), size = Size(size.width * m.clock.buffered.coerceIn(0f, 1f), size.height))
                    drawRect(ytRed, size = Size(size.width * f, size.height))
                }
            }
        }
    }
}

/** The tint under the chrome. */
@Composable
private fun AnimatedVisibilityScope.PillFog(full: Boolean) = with(PlayerChromeScrim(full)) { invoke() }

/** The top row: minimize, title and channel, speed chip and menu. */
@Composable
private fun AnimatedVisibilityScope.PillIdentityCluster(full: Boolean, nonFullscreenNavOffset: Dp, model: ChromeModel) =
    with(PlayerChromeControls(full, nonFullscreenNavOffset.value, model)) { invoke() }

/** The centre row: previous, play/pause and next. */
@Composable
private fun AnimatedVisibilityScope.PillTerminalWindow(full: Boolean, model: ChromeModel) = PlayerChromeControls(full, model)

/** The bottom rows: clock, full-screen button, seek bar and the extra actions. */
@Composable
private fun AnimatedVisibilityScope.PillBottomCluster(model: ChromeModel, full: Boolean, nonFullscreenNavOffset: Dp) =
    with(ChromeVisibilityContent(model, full, nonFullscreenNavOffset)) { Content() }

/** Round action button; with a [ChromeAction.label] it renders as a labelled chip. */
@Composable
internal fun ActionButton(action: ChromeAction) {
    // Height 44dp with a 22dp corner radius and a 44dp minimum width. An icon-only action measures
    // 23dp plus 2×10dp = 43dp, so the minimum makes it a circle, while a label widens it into a
    // pill.
    Row(
        Modifier.height(44.dp).widthIn(min = 44.dp).clip(RoundedCornerShape(22.dp))
            .background(if (action.active) Color(0x66FFFFFF) else CircleBg)
            .press(onClick = action.onClick).padding(horizontal = if (action.label != null) 13.dp else 10.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        TgIcon(action.icon, Color.White, 23.dp, contentDescription = action.description)
        // Copied into a local so the null check smart-casts for the call below.
        val label = action.label
        if (label != null) {
            Spacer(Modifier.width(6.dp))
            T(label, tg(14f, FontWeight.SemiBold, Color.White, 18f), maxLines = 1)
        }
    }
}

/** "More videos" chip showing a thumbnail, or a video-library icon when there is none. */
@Composable
internal fun MoreVideosChip(thumb: String?, onClick: () -> Unit) {
    // The 48dp row with a 38dp thumbnail leaves 5dp above and below, matching the 5dp end padding,
    // so the thumbnail is inset evenly on three sides.
    Row(
        Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(CircleBg)
            .press(onClick = onClick).padding(start = 14.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        T(tr("ویدیوهای بیشتر", "More videos"),
            tg(14.5f, FontWeight.SemiBold, Color.White, 18f), maxLines = 1)
        Spacer(Modifier.width(10.dp))
        // A 16:9 box 38dp high is about 67.6dp wide. Its dark background shows while the thumbnail
        // loads, and stays if loading fails, since emptyLabel is null.
        Box(Modifier.height(38.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF2A3039)), contentAlignment = Alignment.Center) {
            if (thumb != null) RemoteChart(thumb, Modifier.fillMaxSize(), shape = 9.dp,
                scale = ContentScale.Crop, emptyLabel = null)
            else TgIcon(YtIcons.videoLibrary, Color.White, 20.dp)
        }
    }
}

/** اسپینر لودینگ: دایرهٔ نیمه‌شفاف + پیشرفت دوار سفید + متنِ اختیاری زیر آن. */
@Composable
fun LoadingSpinner(large: Boolean, pin: String?, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.Top,
           horizontalAlignment = Alignment.CenterHorizontally,
           modifier = modifier) {
        // The large variant uses a 68dp backing circle with a 46dp, 4dp-stroke indicator; the
        // small one uses 58dp, 38dp and 3.5dp. A transparent track leaves only the white arc
        // visible.
        Box(Modifier.size(if (large) 68.dp else 58.dp).clip(CircleShape).background(CircleBg),
            contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (large) 46.dp else 38.dp),
                color = Color.White, strokeWidth = if (large) 4.dp else 3.5.dp,
                trackColor = Color.Transparent)
        }
        // With a null pin only the circle is drawn, with no spacer below it.
        if (pin != null) {
            Spacer(Modifier.height(10.dp))
            T(pin, tg(13f, FontWeight.Medium, Color.White, 18f),
                Modifier.clip(RoundedCornerShape(10.dp)).background(CircleBg)
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }
    }
}

/** پوستر ویدیو: تصویرِ path از ImageCache؛ تا آماده شدن چیزی نمایش داده نمی‌شود. */
@Composable
fun VideoPoster(path: String?, modifier: Modifier = Modifier) {
    // A null path composes nothing at all.
    path ?: return
    val ctx = LocalContext.current
    // Keyed on path, so a new path resets uri to null at once and the previous poster is not shown
    // while the next one loads.
    var uri by remember(path) { mutableStateOf<android.net.Uri?>(null) }
    // Restarted per path, which cancels a load still running for an old path. A null result leaves
    // the poster empty.
    LaunchedEffect(path) { uri = ImageCache.uriOf(ctx, path) }
    // Fit scaling keeps the whole poster visible inside the modifier's bounds.
    uri?.let { UriImage(it, modifier.fillMaxSize(), 0.dp, ContentScale.Fit, maxEdge = 1280) }
}

@Composable
fun FailedPanel(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the 16dp padding is added inside it.
    Column(
        modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(
            tr("ویدیو پخش نشد", "The video could not be played"),
            style = tg(15f, FontWeight.Bold, Color.White),
        )
        Spacer(Modifier.height(4.dp))
        T(
            tr("اتصال اینترنت را بررسی کنید.", "Check your internet connection."),
            style = tg(13f, color = White70, lineHeight = 19f).copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(12.dp))
        // Clip precedes press, so only the rounded 20dp pill with its padding takes the retry tap.
        Row(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x33FFFFFF))
                .press(onClick = onRetry)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TgIcon(YtIcons.replay, Color.White, 20.dp)
            Spacer(Modifier.width(6.dp))
            T(tr("تلاش دوباره", "Try again"), style = tg(14f, FontWeight.Bold, Color.White))
        }
    }
}

/** Seek ripple on the given side, labelled with the number of seconds. */
@Composable
fun SeekRipple(side: Int, seconds: Int, modifier: Modifier = Modifier) {
    // Left-to-right layout regardless of the locale, so the side maps to the screen edge.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Ltr,
    ) {
    // Fills the caller's bounds. maxWidth in pixels sets both the ripple's reach and its centre.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = androidx.compose.ui.platform.LocalDensity.current
        val container = with(density) { maxWidth.toPx() }
        // The animation is remembered and started by LaunchedEffect(Unit), so it plays once when
        // the ripple enters composition; later changes to side or seconds do not replay it.
        val anim = remember { androidx.compose.animation.core.Animatable(0f) }
        androidx.compose.runtime.LaunchedEffect(Unit) {
            anim.animateTo(1f, tween(420))
        }
        val t = anim.value
        // Circle alpha falls from 0.85 at t=0 to 0 at t=1. The label uses max(alpha, t): 0.85 at
        // t=0, 0.5 at t=0.5 and 1 at t=1, so the label stays readable while the circle fades.
        val alpha = (1f - t) * 0.85f
        Canvas(Modifier.fillMaxSize()) {
            // At t=1 on a 1000 px container the circle reaches a 700 px radius. It is centred at
            // 650 px for side > 0, or at 350 px otherwise, so zero and negative sides both draw on
            // the left.
            val radius = container * 0.7f * t
            val centerX = if (side > 0) container * 0.65f else container * 0.35f
            drawCircle(
                Color.White.copy(alpha = alpha),
                radius,
                androidx.compose.ui.geometry.Offset(centerX, size.height / 2f),
            )
        }
        // Label: arrows + duration, pinned toward the tapped side.
        Column(
            Modifier
                .alpha(alpha.coerceAtLeast(t))
                .align(if (side > 0) Alignment.CenterEnd else Alignment.CenterStart)
                .padding(horizontal = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row {
                // Two arrows chosen by side, the first at alpha 0.5 and the second at 1.
                repeat(2) { index ->
                    TgIcon(
                        if (side > 0) YtIcons.skipForward10 else YtIcons.skipBack10,
                        Color.White.copy(alpha = 0.5f + 0.5f * index),
                        18.dp,
                    )
                }
            }
            // seconds is printed as given with an "s" suffix (10 gives "10s") and is not
            // localized.
            androidx.compose.material3.Text(
                text = "${seconds}s",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
        }
    }
    }
}

@Composable
fun FastPill(modifier: Modifier = Modifier) {
    // Forced left-to-right so the label stays before the arrow in every locale.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Ltr
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = modifier.clip(RoundedCornerShape(16.dp))
                .background(Color(0x99000000))
                .padding(horizontal = 12.dp, vertical = 5.dp),
        ) {
            // The label is fixed at "2x" and does not read any speed.
            T("2x", tg(14f, FontWeight.Bold, Color.White, 18f).ltr())
            Spacer(Modifier.width(5.dp))
            TgIcon(YtIcons.fastForward, Color.White, 18.dp)
        }
    }
}

@Composable
fun ZoomPill(value: Float, onReset: () -> Unit, modifier: Modifier = Modifier) {
    // The whole pill is the reset target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .background(Color(0x99000000))
            .press(onClick = onReset)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The value prints with one decimal in the US locale, so 1.5 gives "1.5x" and 2.04 gives
        // "2.0x".
        T(
            "${tr("\u0627\u0646\u062f\u0627\u0632\u0647 \u0627\u0635\u0644\u06cc", "Original size")}  ${String.format(Locale.US, "%.1fx", value)}",
            tg(13f, FontWeight.Bold, Color.White, 17f),
            maxLines = 1,
        )
    }
}

// Callbacks are read through State so the gesture loop keeps running across recompositions.
@Composable
fun Modifier.videoGestures(
    key: Any?,
    onTap: (Offset) -> Unit,
    onHold: (Boolean) -> Unit,
    onTransform: (zoomDelta: Float, pan: Offset) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: (velocityX: Float) -> Unit,
    isZoomed: Boolean = false,
): Modifier {
    val tap = androidx.compose.runtime.rememberUpdatedState(onTap)
    val hold = androidx.compose.runtime.rememberUpdatedState(onHold)
    val onTransformLatest = androidx.compose.runtime.rememberUpdatedState(onTransform)
    val onDragLatest = androidx.compose.runtime.rememberUpdatedState(onDrag)
    val onDragEndLatest = androidx.compose.runtime.rememberUpdatedState(onDragEnd)
    // isZoomed is wrapped too and passed as a lambda, so the detector reads the current zoom state
    // on each call instead of the value captured at start.
    val isZoomedLatest = androidx.compose.runtime.rememberUpdatedState(isZoomed)
    // Only key restarts the handler. Changes to any callback or to isZoomed reach the running
    // detector through the states above.
    return pointerInput(key) {
        // Slop, long-press timeout and maximum fling velocity come from the platform view
        // configuration and are read once per handler start.
        val touchSlop = viewConfiguration.touchSlop
        val longPressTimeout = viewConfiguration.longPressTimeoutMillis
        val maxFlingVelocity = viewConfiguration.maximumFlingVelocity
        // The decay is built with this scope's density, on which spline-based decay depends.
        val decay = splineBasedDecay<Float>(this)
        coroutineScope {
            detectVideoGestures(
                touchSlop = touchSlop,
                longPressTimeoutMillis = longPressTimeout,
                maxFlingVelocity = maxFlingVelocity,
                decaySpec = decay,
                isZoomed = { isZoomedLatest.value },
                onTapAt = { tap.value(it) },
                onHoldSpeed = { hold.value(it) },
                onTransform = { dz, pan -> onTransformLatest.value(dz, pan) },
                onHorizontalDrag = { onDragLatest.value(it) },
                onDragEnd = { onDragEndLatest.value(it) },
            )
        }
    }
}

/**
 * One pointer session for video gestures, decided by travel direction
 * relative to a single slop:
 *  • two fingers  → pinch-to-zoom, switching from a pending drag (the
 *                   reported drag is then cancelled via onDragEnd(0)).
 *                   All changes are consumed while pinching.
 *  • horizontal   → consumes and emits nothing until release, so an
 *                   outer handler can claim the swipe.
 *  • vertical     → streams onDrag(totalDy) then onDragEnd.
 *  • zoomed drag  → pans via onTransform; a fast release returns the
 *                   fling velocity.
 * Stationary past [holdMs] starts a hold; release ends it.
 */
internal suspend fun AwaitPointerEventScope.videoGesture(
    slop: Float,
    holdMs: Long,
    zoomed: () -> Boolean,
    onDown: () -> Unit,
    onTap: (Offset) -> Unit,
    onHold: (Boolean) -> Unit,
    onTransform: (zoom: Float, pan: Offset) -> Unit,
    onDrag: (totalDy: Float) -> Unit,
    onDragEnd: (totalDy: Float) -> Unit,
): Offset? {
    // requireUnconsumed = false lets a session start even when another handler has already
    // consumed the down. onDown fires before anything is classified.
    val down = awaitFirstDown(requireUnconsumed = false)
    onDown()
    var total = Offset.Zero
    // The tracker is fed the down and every later position, but its velocity is read only when a
    // zoomed pan is released.
    val velocity = VelocityTracker()
    velocity.addPosition(down.uptimeMillis, down.position)
    // 0 pending · 1 vertical drag · 2 horizontal (ignored) · 3 pinch ·
    // 4 holding · 5 zoomed pan
    var mode = 0
    var holdFired = false
    while (true) {
        // The timeout restarts on every event, so a hold needs holdMs with no pointer event at
        // all, and only while the session is still pending.
        val event = if (mode == 0) {
            withTimeoutOrNull(holdMs) { awaitPointerEvent() }
        } else {
            awaitPointerEvent()
        }
        if (event == null) {
            // Stationary past holdMs: start a hold.
            onHold(true)
            holdFired = true
            mode = 4
            continue
        }
        // Counts fingers still down in this event; a lifted finger's change is not pressed.
        val count = event.changes.count { it.pressed }
        // Two or more fingers switch to pinch, cancelling a vertical drag.
        if (count >= 2 && mode != 4) {
            // A vertical drag is closed with onDragEnd(0f) before pinching. A holding session
            // ignores extra fingers, and a horizontal or zoomed-pan session switches without any
            // end callback.
            if (mode == 1) onDragEnd(0f)
            mode = 3
        }
        // Pinch is sticky: once in mode 3 the session stays there even with one finger left,
        // panning by that finger. It ends only when no pointer is pressed.
        if (mode == 3) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            // Frames with no zoom and no pan are not reported.
            if (zoom != 1f || pan != Offset.Zero) onTransform(zoom, pan)
            event.changes.forEach { it.consume() }
            if (count == 0) return null
            continue
        }
        // Falls back to the first change if the original pointer is absent from this event.
        val change = event.changes.firstOrNull { it.id == down.id }
            ?: event.changes.first()
        // Release of the tracked pointer ends the session. A pending session becomes a tap at the
        // release point, a vertical drag reports its final total, a hold is released, and a
        // horizontal session ends silently.
        if (!change.pressed) {
            when (mode) {
                0 -> onTap(change.position)
                1 -> onDragEnd(total.y)
                4 -> if (holdFired) onHold(false)
                5 -> {
                    // Zoomed pan: a fast enough release hands back its velocity.
                    velocity.addPosition(change.uptimeMillis, change.position)
                    val v = velocity.calculateVelocity()
                    val fling = Offset(v.x, v.y)
                    // The threshold is 400dp per second in pixels, which is 1000 px/s at density
                    // 2.5. A release at (600, 900) px/s, about 1082 px/s, returns that velocity,
                    // while slower releases return null.
                    return if (fling.getDistance() > 400.dp.toPx()) fling else null
                }
            }
            // Every release other than a fast zoomed pan returns null.
            return null
        }
        val step = change.positionChange()
        // total is the displacement since the down, so the slop test and the direction choice use
        // the whole path, not just the last step.
        total += step
        velocity.addPosition(change.uptimeMillis, change.position)
        if (mode == 0 && total.getDistance() > slop) {
            if (zoomed()) {
                // Zoomed drag pans. Pointer slop is pixels — rebase past it
                // so panning eases in instead of jumping a slop's worth.
                val d = total.getDistance()
                // For total (30, 40) and slop 18, d is 50, so the first pan is (30, 40) × 32/50 =
                // (19.2, 25.6).
                onTransform(1f, total * ((d - slop) / d))
                change.consume()
                mode = 5
                continue
            }
            // Vertical wins only when |y| exceeds |x|, so a tie such as (20, -20) counts as
            // horizontal. A total of (10, -25) makes the session vertical.
            mode = if (kotlin.math.abs(total.y) > kotlin.math.abs(total.x)) 1 else 2
        }
        when (mode) {
            // A zoomed pan forwards each step, while a vertical drag reports the running total
            // rather than the step; both consume the change. Horizontal and holding sessions
            // neither consume nor report moves.
            5 -> { onTransform(1f, step); change.consume() }
            1 -> { onDrag(total.y); change.consume() }
        }
    }
}

/** Decay glide of a fling; stops as soon as the view is no longer zoomed. */
internal suspend fun flingPan(
    velocity: Offset,
    decay: DecayAnimationSpec<Float>,
    zoomed: () -> Boolean,
    onPan: (Offset) -> Unit,
) {
    // The 2D velocity splits into a scalar speed and a unit direction. A zero speed returns at
    // once, which also avoids a division by zero below.
    val speed = velocity.getDistance()
    if (speed <= 0f) return
    val dir = velocity / speed
    var last = 0f
    // The decay runs on a scalar that starts at 0 with the given speed, and each frame's increase
    // is applied along dir. For velocity (300, 400), speed is 500 and dir is (0.6, 0.8), so a
    // frame that advances value by 10 pans (6, 8).
    AnimationState(0f, speed).animateDecay(decay) {
        // Checked every frame, so un-zooming mid-glide stops the animation before another step is
        // applied.
        if (!zoomed()) {
            cancelAnimation()
            return@animateDecay
        }
        val delta = value - last
        last = value
        onPan(dir * delta)
    }
}
