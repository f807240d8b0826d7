/*
 * Loads images and voice-playback controls for Compose screens. UriImage decodes a Uri off the
 * main thread, shrinking it so its longest side is at most a given edge, and shows a hatched
 * placeholder until the bitmap arrives. RemoteChart and ChartRow first turn remote paths into
 * local Uris through ImageCache and then hand them to UriImage. ChartRow also reads each image's
 * width/height ratio with rememberAspect, which decodes only the bounds and keeps the result in a
 * shared cache, and uses those ratios to pick one frame ratio for every tile. VoiceRow turns
 * AppViewModel playback state into plain values and callbacks for VoiceBar, which draws the play
 * button, the waveform, a scrub bar and the download progress.
 */
package com.lanvinix.marketpulse.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.data.Wave
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** کمینهٔ نسبتِ (عرض/ارتفاع) قابِ کارتِ نمودار؛ عکسِ باریک‌تر بریده می‌شود. */
private const val MIN_CARD_RATIO = 0.8f      // ۴:۵
/** نسبت پیش‌فرضِ تایل تا عکسِ لود نشده از جا نپرد. */
private const val DEFAULT_CARD_RATIO = 16f / 9f
/** بیشترین تعدادِ عکس در یک ردیف. */
private const val MAX_CARD_IMAGES = 6
/** مکث پیش از تلاشِ دوباره برای نمودارِ راه‌دور. */
private const val RETRY_DELAY_MS = 2_500L
/** ضلعِ بلندِ پیش‌فرض برای دیکد. */
private const val MAX_EDGE = 1600
/** نسبتِ خوانده‌شدهٔ هر عکس، به کلیدِ Uri. */
private val aspectCache = java.util.concurrent.ConcurrentHashMap<String, Float>()

/** ضلعِ بلندِ بندانگشتی، کارت، نمایش و بزرگ‌نمایی؛ محدود به ظرفیت حافظه. */
const val THUMB_EDGE = 320
/**
 * This is the default maxEdge of RemoteChart and the edge used by every ChartImage tile, so a
 * chart card never decodes wider than 640 px on its long side.
 */
const val CARD_EDGE = 640
/**
 * This is the default maxEdge of UriImage, and it matches MAX_EDGE, the default of loadBitmap.
 */
const val VIEWER_EDGE = 1600
const val VIEWER_EDGE_ZOOM = 2400

/** تصویرِ یک Uri، کوچک‌شده تا maxEdge پیش از نمایش. */
@Composable
fun UriImage(
    uri: Uri, modifier: Modifier = Modifier, shape: Dp = 14.dp, scale: ContentScale = ContentScale.Crop,
    onClick: (() -> Unit)? = null, maxEdge: Int = VIEWER_EDGE, frame: Boolean = true
) {
    // The context is read during composition because the effect below needs it off the main
    // thread, where composition locals cannot be read.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The state is keyed only on uri. A new Uri therefore starts from null and shows the
    // placeholder, but a change of maxEdge keeps the current bitmap until the new decode finishes.
    val bitmap = remember(uri) { mutableStateOf<ImageBitmap?>(null) }
    // The effect restarts when either uri or maxEdge changes. Restarting cancels the previous
    // coroutine, so a superseded decode is not written into the state after withContext returns.
    androidx.compose.runtime.LaunchedEffect(uri, maxEdge) {
        val loaded = withContext(Dispatchers.IO) {
            loadBitmap(context, uri, maxEdge)?.asImageBitmap()
        }
        // A failed reload does not clear a picture that is already shown. For example, if maxEdge
        // goes from 320 to 1600 and the larger decode returns null, the 320 px bitmap stays. Null
        // is written only when nothing was loaded yet, and then the placeholder remains.
        if (loaded != null || bitmap.value == null) bitmap.value = loaded
    }
    Box(
        modifier.clip(RoundedCornerShape(shape)).then(if (frame) Modifier.border(1.dp, Pal.borderSoft, RoundedCornerShape(shape)) else Modifier).then(
            if (onClick != null) Modifier.tap(onClick = onClick) else Modifier
        ), contentAlignment = Alignment.Center
    ) {
        val image = bitmap.value
        // The box takes its size from the caller's modifier, not from the bitmap. The hatched
        // placeholder and the final image therefore fill the same area, and nothing shifts when
        // loading finishes or fails.
        if (image != null) Image(
            image, "تصویر ضمیمه", Modifier.fillMaxSize(),
            contentScale = scale
        ) else Box(Modifier.fillMaxSize().hatched())
    }
}

/** نمودارِ راه‌دور از ImageCache؛ اگر نبود، پس از مکثی یک بار دیگر تلاش می‌کند. */
@Composable
fun RemoteChart(
    remotePath: String, modifier: Modifier = Modifier, shape: Dp = 12.dp,
    scale: ContentScale = ContentScale.Crop, onClick: ((String) -> Unit)? = null,
    maxEdge: Int = CARD_EDGE, emptyLabel: String? = "تصویر دریافت نشد"
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // local and failed are both keyed on remotePath, so a new path starts again from the
    // placeholder with no failure shown.
    val local = remember(remotePath) { mutableStateOf<Uri?>(null) }
    val failed = remember(remotePath) { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(remotePath) {
        // When the cache already yields a Uri, it is shown at once and no retry happens.
        val cached = ImageCache.uriOf(context, remotePath)
        if (cached != null) local.value = cached
        else {
            // There is exactly one retry, 2.5 s later. If it also yields null, failed becomes true
            // and no further attempt is made until remotePath changes.
            kotlinx.coroutines.delay(RETRY_DELAY_MS)
            val retried = ImageCache.uriOf(context, remotePath)
            local.value = retried
            failed.value = retried == null
        }
    }
    when (val localUri = local.value) {
        // The hatched box appears before the retry finishes and also when emptyLabel is null.
        // Passing null therefore keeps the placeholder even after a failure, instead of showing
        // the message.
        null -> if (failed.value && emptyLabel != null) Box(
            modifier.clip(RoundedCornerShape(shape)).background(Pal.inner)
                .border(1.dp, Pal.borderSoft, RoundedCornerShape(shape)).padding(10.dp),
            contentAlignment = Alignment.Center
        ) {
            T(
                emptyLabel, vz(11.0, FontWeight.SemiBold, 18.0, Pal.muted2)
                    .copy(textAlign = TextAlign.Center), maxLines = 2
            )
        } else Box(modifier.clip(RoundedCornerShape(shape)).border(1.dp, Pal.borderSoft, RoundedCornerShape(shape)).hatched())

        else -> UriImage(
            localUri, modifier, shape, scale, onClick?.let { deliver ->
                { deliver(localUri.toString()) }
            }, maxEdge
        )
    }
}

/** نسبتِ عرض/ارتفاعِ تصویر (بدون رمزگشایی پیکسل‌ها — فقط ابعاد خوانده می‌شود). */
@Composable
fun rememberAspect(uri: Uri?): Float? {
    val context = androidx.compose.ui.platform.LocalContext.current
    val key = uri?.toString()
    // The initial value comes straight from aspectCache. A Uri measured earlier in the process
    // therefore returns its ratio on the first composition, without waiting for the effect.
    val ratio = remember(key) { mutableStateOf(if (key != null) aspectCache[key] else null) }
    androidx.compose.runtime.LaunchedEffect(key) {
        if (key == null) return@LaunchedEffect
        // A non-null key already implies a non-null uri. This second guard only gives the compiler
        // a non-null Uri to pass on.
        val target = uri ?: return@LaunchedEffect
        // If the ratio was served from the cache, no file is opened.
        if (ratio.value != null) return@LaunchedEffect
        val value = withContext(Dispatchers.IO) { readAspect(context, target) }
        // Only positive ratios are cached and published. A failed read leaves the state null, and
        // a read happens again only when the key changes or the caller re-enters composition.
        if (value != null && value > 0f) { aspectCache[key] = value; ratio.value = value }
    }
    return ratio.value
}

internal fun readAspect(context: android.content.Context, uri: Uri): Float? = try {
    // Secure Uris are read whole into memory through ImageCache and decoded from a byte stream.
    // Other Uris are streamed from the content resolver.
    val stream = if (ImageCache.isSecure(uri)) ImageCache.readSecure(context, uri)?.let { java.io.ByteArrayInputStream(it) }
        else context.contentResolver.openInputStream(uri)
    if (stream == null) null else stream.use {
        // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
        // and outHeight. For example, a 1080×1350 image gives 1080 / 1350 = 0.8.
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeStream(it, null, options)
        if (options.outWidth > 0 && options.outHeight > 0) options.outWidth.toFloat() / options.outHeight else null
    }
} catch (error: Exception) {
    android.util.Log.w("MediaApp", "خواندن ابعاد تصویر ناموفق بود: $uri", error)
    null
} catch (error: OutOfMemoryError) {
    android.util.Log.w("MediaApp", "خواندن ابعاد تصویر: حافظه کافی نبود")
    null
}

/**
 * ردیفِ عکس‌های تحلیل (نمودارها). تک‌عکس = یک تایل، چند عکس = پیجرِ افقی با نقطه‌ها.
 * لمس = بازکردنِ عکس (همهٔ عکس‌ها با هم، وقتی همه آماده باشند).
 */
@Composable
fun ChartRow(
    paths: List<String>, modifier: Modifier = Modifier,
    onOpen: (String) -> Unit
) {
    // An empty list emits nothing at all, not even an empty column.
    if (paths.isEmpty()) return
    val context = androidx.compose.ui.platform.LocalContext.current
    // At most six paths are shown. Any beyond that are dropped and are not reachable from the
    // lightbox either.
    val shown = remember(paths) { paths.take(MAX_CARD_IMAGES) }
    // Each path gets one null slot, in the same order as shown. A slot is filled in place once its
    // Uri resolves, and each write recomposes the tiles.
    val uris = remember(shown) {
        androidx.compose.runtime.mutableStateListOf<Uri?>().apply { repeat(shown.size) { add(null) } }
    }
    androidx.compose.runtime.LaunchedEffect(shown) {
        // Paths are resolved one after another, so the first tile can appear before the later
        // ones. The size check guards the write in case the list and the slot count ever differ.
        shown.forEachIndexed { index, path ->
            val uri = ImageCache.uriOf(context, path)
            if (index < uris.size) uris[index] = uri
        }
    }
    // Each index gets its own rememberAspect. Because a slot's Uri changes from null to a value,
    // that slot's ratio appears once its Uri is known.
    val ratios = shown.indices.map { rememberAspect(uris.getOrNull(it)) }

    // نسبتِ مشترکِ قاب = باریک‌ترین نسبتِ عکس‌ها، نه کمتر از MIN_CARD_RATIO.
    val boxRatio = maxOf(ratios.filterNotNull().minOrNull() ?: DEFAULT_CARD_RATIO, MIN_CARD_RATIO)
    // The lambda reads uris when it is tapped, not when it is created, so it always sees the
    // latest resolved slots. If any slot is still null, only the tapped image opens. Otherwise
    // every image is packed into a LightboxPayload that starts at the tapped index.
    val open: (Int) -> Unit = remember(onOpen, uris) {
        { index ->
            val list = uris.toList()
            list.getOrNull(index)?.let { uri ->
                if (list.any { it == null })
                    onOpen(uri.toString())
                else onOpen(
                    com.lanvinix.marketpulse.ui.LightboxPayload.of(list.map { it.toString() }, index)
                )
            }
        }
    }
    Column(
        modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start
    ) {
        // A single image gets no pager and no dots.
        if (shown.size == 1) {
            ChartImage(uris.getOrNull(0), ratios.getOrNull(0), boxRatio) { open(0) }
        } else {
            // The page count is read from shown.size, which matches the number of slots in uris.
            val state = androidx.compose.foundation.pager.rememberPagerState { shown.size }
            HorizontalPager(
                state = state, modifier = Modifier.fillMaxWidth(),
                pageSpacing = 7.dp
            ) { index ->
                ChartImage(uris.getOrNull(index), ratios.getOrNull(index), boxRatio) { open(index) }
            }
            Spacer(Modifier.height(8.dp))
            // The dots follow currentPage, so the highlighted dot changes as soon as the pager
            // settles on another page.
            PagerDots(shown.size, state.currentPage)
        }
    }
}

/** یک تایل با نسبتِ مشترک؛ عکسِ باریک‌تر از قاب بریده می‌شود، بقیه کامل دیده می‌شوند. */
@Composable
private fun ChartImage(
    imageUri: Uri?, aspect: Float?, frame: Float, onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    // باریک‌تر از قاب = کراپ با گرادیانِ پایین؛ وگرنه فیت.
    val wideOrTall = aspect != null && aspect < frame - 0.01f
    // Taps are disabled until the Uri resolves, because open() would do nothing for a null slot
    // anyway.
    Box(
        Modifier.fillMaxWidth().aspectRatio(frame).clip(shape)
            .tap(enabled = imageUri != null, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        if (imageUri == null) {
            Box(Modifier.fillMaxSize().hatched().border(1.dp, Pal.borderSoft, shape))
        } else {
            // The inner image gets no click handler, so a tap reaches the outer box's handler
            // only. It decodes at CARD_EDGE whatever size the tile has.
            UriImage(
                imageUri, Modifier.fillMaxSize(), 12.dp,
                if (wideOrTall) ContentScale.Crop else ContentScale.Fit, null, maxEdge = CARD_EDGE
            )
            // عکسِ بریده: گرادیانِ پایین.
            if (wideOrTall) Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(36.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x8A000000))))
            )
            // The zoom hint appears only once a Uri is known, which is when the tile can actually
            // be opened.
            TapHint(Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
    }
}

/** نشانکِ «بزرگ‌نمایی» روی تایلِ نمودار — دکمهٔ تماشاگر را بدیهی می‌کند. */
@Composable
private fun TapHint(modifier: Modifier = Modifier) {
    val text = Color.White.copy(alpha = 0.90f)
    Row(
        modifier.clip(RoundedCornerShape(99.dp)).background(Pal.scrim).padding(horizontal = 7.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Ic.fullscreen, size = 11.dp, tint = text)
        T("بزرگ\u200cنمایی", vz(9.5, FontWeight.SemiBold, color = text), maxLines = 1)
    }
}

/** نقاطِ کارت‌ها: نقطهٔ جاری بزرگ‌تر و به رنگِ برند. */
@Composable
private fun PagerDots(count: Int, current: Int) {
    val accent = LocalAccent.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot at index current is 7 dp and drawn in the accent colour. All other dots are 5 dp
        // and muted.
        repeat(count) { index ->
            val active = index == current
            Box(
                Modifier.size(if (active) 7.dp else 5.dp).clip(CircleShape)
                    .background(if (active) accent else Pal.muted3)
            )
        }
    }
}

/** بندانگشتی برای پیوستِ انتخاب شده در کامپوزر. */
@Composable
fun ImageThumb(uri: Uri, onRemove: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        // The thumbnail decodes at THUMB_EDGE, so a large picked photo costs at most a 320 px
        // bitmap.
        UriImage(
            uri, Modifier.width(74.dp).height(56.dp), 11.dp, maxEdge = THUMB_EDGE
        )
        // The remove button sits over the image's top-end corner and calls onRemove directly. The
        // caller decides what removal means.
        Box(
            Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp).clip(CircleShape)
                .background(Pal.scrim).tap(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) { Icon(Ic.close, size = 12.dp, tint = Pal.redSoft) }
    }
}

/** دیکدِ کوچک‌شده تا ضلعِ بلندِ maxEdge؛ خطا یا کمبودِ حافظه = null. */
internal fun loadBitmap(context: Context, uri: Uri, maxEdge: Int = MAX_EDGE): Bitmap? = try {
        // A secure Uri whose bytes are gone becomes a FileNotFoundException. The catch below logs
        // it and returns null, the same as any other failure.
        val encrypted = if (ImageCache.isSecure(uri))
            ImageCache.readSecure(context, uri) ?: throw java.io.FileNotFoundException("encrypted image is gone")
        else null
        // From API 28 on, ImageDecoder scales while decoding, so a full-size bitmap is never
        // allocated.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val source = if (encrypted != null) ImageDecoder.createSource(java.nio.ByteBuffer.wrap(encrypted))
                else ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val longest = maxOf(info.size.width, info.size.height)
                if (longest > maxEdge) {
                    val ratio = maxEdge.toFloat() / longest
                    decoder.setTargetSize((info.size.width * ratio).toInt().coerceAtLeast(1), (info.size.height * ratio).toInt().coerceAtLeast(1))
                }
                // This asks for a software bitmap rather than a hardware one, and an immutable
                // one, since the result is only drawn.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
                decoder.setOnPartialImageListener { true }
            }
        } else {
            @Suppress("DEPRECATION")
            val full = if (encrypted != null) BitmapFactory.decodeByteArray(encrypted, 0, encrypted.size)
                else MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            full?.let {
                val longest = maxOf(it.width, it.height)
                // An image already within maxEdge is returned as decoded, with no copy.
                if (longest <= maxEdge) it else {
                    val ratio = maxEdge.toFloat() / longest
                    // The last argument turns on bilinear filtering for the downscale. Each side
                    // is kept at least 1 px, the same as in the API 28 branch.
                    android.graphics.Bitmap.createScaledBitmap(
                        it, (it.width * ratio).toInt().coerceAtLeast(1),
                        (it.height * ratio).toInt().coerceAtLeast(1), true
                    )
                }
            }
        }
    } catch (error: OutOfMemoryError) {
        android.util.Log.w("MediaApp", "حافظه برای دیکد تصویر کم آمد: $uri", error); null
    } catch (error: Exception) {
        android.util.Log.w("MediaApp", "بارگذاری تصویر ناموفق بود: $uri", error); null
    }

/** ردیفِ آوای نجوا: دکمهٔ پخش/مکث + موجِ زنده + زمان. */
@Composable
fun VoiceRow(
    vm: AppViewModel, id: String, ownerId: String?, voiceBars: List<Int>,
    durationSeconds: Double?, accent: Color, modifier: Modifier = Modifier
) {
    // Only the row whose id matches the view model's active voice shows live position, live
    // duration, the scrub bar and the speed chip.
    val isActive = vm.activeVoiceId == id
    val isLoading = vm.voiceLoadingId == id
    // The live duration is used once the player knows it. Until then the message's seconds are
    // used, for example 12.5 s → 12500 ms. A missing value becomes 0.
    val durationMs = if (isActive && vm.voiceDurationMs > 0) vm.voiceDurationMs
        else ((durationSeconds ?: 0.0) * 1000).toInt()
    val positionMs = if (isActive) vm.voicePositionMs else 0
    // -1 means no percentage is known. VoiceBar then shows the download text without a number or
    // bar.
    val loadingPercent = if (isLoading) vm.voiceLoadingPercent else -1
    // The derivedStateOf is remembered per view model and id, so each recomposition reads the
    // memoized saved progress for this voice.
    val cachedProgress = remember(vm, id) { derivedStateOf { vm.progressOf(id) } }
    // در حالِ پخش: پیشرفتِ زنده؛ وگرنه پیشرفتِ نگه‌داشته‌شدهٔ همین ویس.
    val percent = if (isActive && durationMs > 0)
        (positionMs.toDouble() * 100 / durationMs) else { cachedProgress.value }
    val waveform = Wave.colored(
        voiceBars.ifEmpty { Wave.empty() }, percent, accent
    )
    VoiceBar(
        waveform, playing = vm.playingId == id || isLoading, timeLabel = if (isActive) "" else Fa.mmss(durationMs / 1000.0),
        accent = accent, modifier = modifier,
        onToggle = { vm.toggleVoice(id, ownerId) },
        isActive = isActive, positionMs = positionMs, durationMs = durationMs,
        isLoading = isLoading, loadingPercent = loadingPercent,
        speedLabel = if (isActive) vm.voiceSpeedLabel else "", showSpeed = isActive && vm.voiceSpeed != 1.0f,
        onSpeed = { vm.cycleVoiceSpeed() },
        onScrubStart = { vm.beginVoiceScrub() },
        onScrub = { vm.scrubVoiceTo(it) },
        onScrubEnd = { vm.endVoiceScrub() }
    )
}

@Composable
private fun VoiceBar(
    bars: List<Pair<Int, Color>>, playing: Boolean, timeLabel: String,
    accent: Color, modifier: Modifier = Modifier, onToggle: () -> Unit = {},
    isActive: Boolean = false, positionMs: Int = 0, durationMs: Int = 0,
    isLoading: Boolean = false, loadingPercent: Int = -1, speedLabel: String = "",
    showSpeed: Boolean = false, onSpeed: () -> Unit = {},
    onScrubStart: () -> Unit = {}, onScrub: (Int) -> Unit = {},
    onScrubEnd: () -> Unit = {}
) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
            .border(1.dp, Pal.borderSoft, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // موج همیشه چپ‌به‌راست، حتی در چیدمانِ راست‌به‌چپ.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(accent).tap(onClick = onToggle),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (playing) Ic.pause else Ic.play,
                        size = 18.dp, tint = Pal.ink
                    )
                }
                // The weight makes the waveform take all the width left between the button and the
                // time label. clipToBounds cuts off bars that do not fit.
                Box(
                    Modifier.weight(1f).clipToBounds(),
                    contentAlignment = Alignment.TopStart
                ) { Waveform(bars) }
                T(
                    timeLabel, vz(11.0, FontWeight.SemiBold, color = Pal.muted)
                        .copy(textAlign = androidx.compose.ui.text.style.TextAlign.Right),
                    Modifier.widthIn(min = 32.dp)
                )
            }
        }
        // The scrub row needs a positive duration because it divides by durationMs. It is hidden
        // while loading or when this voice is not active.
        if (isActive && !isLoading && durationMs > 0) {
            // rememberUpdatedState lets the dispose callback call the latest onScrubEnd, not the
            // one captured when the effect started.
            val latestScrubEnd by rememberUpdatedState(onScrubEnd)
            // اگر نوار از صفحه برود، کشیدنِ نیمه‌کاره بسته می‌شود.
            DisposableEffect(Unit) { onDispose { latestScrubEnd() } }
            Spacer(Modifier.height(4.dp))
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.weight(1f).height(18.dp).pointerInput(durationMs) {
                            // For example, a 300 px bar touched at x = 75 with a duration of 12000
                            // gives 0.25 × 12000 = 3000 ms. Dragging past either end is clamped to
                            // 0 or the full duration.
                            fun seek(x: Float) = onScrub(((x / size.width).coerceIn(0f, 1f) * durationMs).toInt())
                            detectHorizontalDragGestures(
                                onDragStart = { onScrubStart(); seek(it.x) },
                                onDragEnd = { onScrubEnd() },
                                onDragCancel = { onScrubEnd() }
                            ) { change, _ -> seek(change.position.x) }
                        },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        ProgressBar(positionMs.toFloat() / durationMs, Modifier.fillMaxWidth(), 4.dp, color = accent)
                    }
                    // The chip is always laid out in this row. showSpeed only switches between the
                    // highlighted and the muted style.
                    SpeedChip(speedLabel, showSpeed, accent, onSpeed)
                }
            }
        }
        // The download row is independent of isActive and appears whenever this id is the one
        // being loaded.
        if (isLoading) {
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                T(
                    if (loadingPercent >= 0) "در حال دریافت ویس… ${Fa.pct(loadingPercent)}" else "در حال دریافت ویس…",
                    vz(10.5, FontWeight.SemiBold, color = Pal.muted2), maxLines = 1
                )
                // The percentage is divided by 100 for the bar, for example 45 → 0.45. The bar is
                // omitted when the percentage is unknown.
                if (loadingPercent >= 0) ProgressBar(loadingPercent / 100f, Modifier.weight(1f), 4.dp, color = accent)
            }
        }
    }
}

/** تراشهٔ سرعتِ پخش؛ لمس سرعت را عوض می‌کند. */
@Composable
internal fun SpeedChip(label: String, active: Boolean, accent: Color, onClick: () -> Unit) {
    // The chip is highlighted with the accent border and text colour only when active is true.
    // Otherwise it uses muted colours, but it can still be tapped either way.
    Box(
        Modifier.clip(RoundedCornerShape(99.dp))
            .background(if (active) Pal.chipFlatOnBg else Pal.chipOffBg)
            .border(1.dp, if (active) accent else Pal.borderSoft, RoundedCornerShape(99.dp))
            .tap(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        T(
            label,
            vz(10.5, FontWeight.Bold, color = if (active) accent else Pal.muted2)
        )
    }
}
