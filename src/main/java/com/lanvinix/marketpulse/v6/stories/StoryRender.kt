package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.media.SecureMedia
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Story frame (9:16) + overlay layer ──────────────────────────

/** Overlay font size as a fraction of the frame width. */
const val BASE_TEXT = 0.07f

/** Default wrap width of an overlay, as a fraction of the frame width. */
const val MAX_TEXT_WIDTH = 0.86f

/** Story width / height (9:16). */
const val STORY_ASPECT = 0.5625f

/**
 * This is used when an overlay names no font.
 */
const val STORY_DEFAULT_FONT = "parastoo"

const val WRAP_MAX = 2.0f

const val WRAP_MIN = 0.1f

val StoryTextColors: List<String> = listOf(
    "#FFFFFF", "#000000", "#FF3B30", "#FF9500", "#FFCC00", "#34C759",
    "#00C7BE", "#0A84FF", "#5E5CE6", "#BF5AF2", "#FF2D55", "#8E8E93",
)

/** Background presets, each a comma-separated pair of gradient colours. */
val StoryBackgrounds: List<String> = listOf(
    "#6A5AE0,#B24FD8", "#2AA9C9,#2F86E6", "#34C759,#0E8F62", "#FF8A00,#E52E71",
    "#F7B733,#FC4A1A", "#0F2027,#2C5364", "#EC5A86,#FF845E", "#232526,#414345",
)

/**
 * The direction is taken from the first strong character, defaulting to LTR.
 */
val StoryTextDirection: TextDirection = TextDirection.ContentOrLtr

/** Parses an opaque `#RRGGBB` colour; anything else yields [fallback]. */
fun parseHexColor(hex: String?, fallback: Color = Color.White): Color {
    if (hex != null) {
        val s = hex.trim().removePrefix("#")
        // Only six digits are accepted; three-digit and eight-digit forms yield the fallback.
        if (s.length == 6) {
            // Alpha is forced to opaque. Non-hex digits throw, and the throw becomes the fallback.
            return runCatching { Color(s.toLong(16) or 0xFF000000L) }.getOrDefault(fallback)
        }
    }
    return fallback
}

/** Formats the RGB channels of [c] as `#RRGGBB`. */
fun colorHex(c: Color): String {
    // Channels are rounded and clamped so out-of-range floats still give two hex digits.
    val r = (c.red * 255f).roundToInt().coerceIn(0, 255)
    val g = (c.green * 255f).roundToInt().coerceIn(0, 255)
    val b = (c.blue * 255f).roundToInt().coerceIn(0, 255)
    // Locale.US keeps the hex digits ASCII on every device locale.
    return String.format(Locale.US, "#%02X%02X%02X", r, g, b)
}

/** Brush for a background spec: one colour is solid, two or more make a
 *  diagonal gradient of the first two, none falls back to a dark gradient. */
fun storyBackgroundBrush(bg: String?): Brush {
    // Color.Unspecified marks unparsable entries so they can be dropped. "bad,#123456" becomes a
    // solid colour.
    val colors = bg?.split(",")
        ?.map { parseHexColor(it, Color.Unspecified) }
        ?.filter { it != Color.Unspecified }
        ?: emptyList()
    return when (colors.size) {
        // Offset.Infinite runs the gradient to the bottom-right corner of whatever area is drawn.
        0 -> Brush.linearGradient(
            listOf(Color(0xFF2A2F3A), Color(0xFF12151B)),
            Offset.Zero,
            Offset.Infinite,
        )
        1 -> SolidColor(colors[0])
        else -> Brush.linearGradient(colors.take(2), Offset.Zero, Offset.Infinite)
    }
}

/**
 * Story canvas: the largest 9:16 rectangle that fits the container,
 * centred, clipped to [corner] and filled with [background] when one is
 * given. [content] receives the frame's width and height in pixels.
 */
@Composable
fun StoryFrame(
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp,
    background: Brush? = null,
    content: @Composable BoxWithConstraintsScope.(wPx: Float, hPx: Float) -> Unit,
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false,
    ) {
        // Width-limited when the container is narrower than 9:16,
        // height-limited otherwise.
        val fw = min(constraints.maxWidth.toFloat(), constraints.maxHeight * STORY_ASPECT)
        // Example: a 1080×2400 px container gives fw = min(1080, 1350) = 1080 and fh = 1920.
        val fh = fw / STORY_ASPECT
        val density = LocalDensity.current
        val fwDp = with(density) { fw.toDp() }
        val fhDp = with(density) { fh.toDp() }
        // The inner box is exactly the frame size, so content's constraints match wPx × hPx.
        BoxWithConstraints(
            modifier = Modifier
                .size(fwDp, fhDp)
                .clip(RoundedCornerShape(corner))
                .then(if (background != null) Modifier.background(background) else Modifier),
            propagateMinConstraints = false,
        ) { content(fw, fh) }
    }
}

/** Pill colours for an overlay in its background style, given the
 *  overlay's text colour. Returns (fill, textColor). */
fun pillColors(o: StoryOverlay): Pair<Color?, Color> {
    val text = parseHexColor(o.color)
    return when (o.bg) {
        "solid" -> {
            // Light text (luminance above 0.5) gets a near-black pill; dark text gets white.
            val fill = o.bgColor?.let { parseHexColor(it) }
                ?: if (text.luminance() > 0.5f) Color(0xFF111111) else Color.White
            fill to text
        }
        "soft" -> {
            val base = o.bgColor?.let { parseHexColor(it) }
                ?: if (text.luminance() > 0.5f) Color.Black else Color.White
            // The soft style always uses 45% alpha, whatever colour is chosen.
            base.copy(alpha = 0.45f) to text
        }
        else -> null to text // no fill: the text style adds a shadow instead
    }
}

/** Detect a string's dominant direction: a strong-RTL character has
 *  BIDI class 1 (Hebrew) or 2 (Arabic); a strong-LTR character
 *  (class 0) ends the scan as LTR. Neutrals and digits are skipped,
 *  so the first STRONG character decides. Returns null when the text
 *  has no strong characters at all (pure emoji / punctuation). */
fun storyTextRtl(text: String): Boolean? {
    for (ch in text) {
        // Characters outside the BMP, such as most emoji, arrive as surrogate halves with
        // undefined direction and are skipped.
        when (Character.getDirectionality(ch)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
        }
    }
    return null
}

/** Overlay text style for the story canvas: bold, the overlay's font
 *  family (else the story default family), and a soft shadow when there's
 *  no fill (so it's legible over any photo). [frameW] is the story's
 *  pixel width; the font size is [BASE_TEXT] of it. Direction is
 *  [StoryTextDirection]; the line height is pinned at 1.32em. */
@Composable
fun overlayTextStyle(o: StoryOverlay, frameW: Float): TextStyle {
    val density = LocalDensity.current
    // Example: frameW = 1080 gives a 75.6 px font; everything in the bubble scales from this, so
    // it looks the same at any preview size.
    val fontPx = BASE_TEXT * frameW
    val fontSp = with(density) { fontPx.toSp() }
    val (fill, text) = pillColors(o)
    return TextStyle(
        color = text,
        fontSize = fontSp,
        fontWeight = FontWeight.Bold,
        fontFamily = AppFonts.byId(o.font ?: STORY_DEFAULT_FONT).family(0),
        shadow = if (fill == null) Shadow(
            color = Color(0x80000000),
            offset = Offset(0f, fontPx * 0.04f),
            blurRadius = fontPx * 0.12f,
        ) else null,
        textAlign = when (o.align) {
            "start" -> TextAlign.Start
            "end" -> TextAlign.End
            else -> TextAlign.Center
        },
        textDirection = StoryTextDirection,
        // Fixed line height, proportional to the font size.
        lineHeight = (fontSp.value * 1.32f).sp,
    )
}

@Composable
fun OverlayBubble(
    o: StoryOverlay,
    frameW: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val fontPx = BASE_TEXT * frameW
    // Only the fill is used here; the text colour reaches the text through overlayTextStyle.
    val (fill, _) = pillColors(o)
    Box(
        modifier = modifier
            .then(
                if (fill != null) Modifier
                    .clip(RoundedCornerShape(with(density) { (fontPx * 0.38f).toDp() }))
                    .background(fill)
                else Modifier,
            )
            .padding(
                horizontal = with(density) { (fontPx * 0.42f).toDp() },
                vertical = with(density) { (fontPx * 0.16f).toDp() },
            ),
    ) {
        T(o.text, overlayTextStyle(o, frameW))
    }
}

/**
 * Renders placed overlay bubbles over a [frameW]×[frameH] content
 * size, each centred on its relative (x, y) position. [bubbleMod] adds
 * a modifier per bubble; the bubble at [editIdx] is hidden.
 */
@Composable
fun OverlayLayer(
    overlays: List<StoryOverlay>,
    frameW: Float,
    frameH: Float,
    modifier: Modifier = Modifier,
    editIdx: Int = -1,
    bubbleMod: (index: Int) -> Modifier = { Modifier },
) {
    // A custom layout is needed because each bubble's offset depends on its own measured size.
    androidx.compose.ui.layout.Layout(
        modifier = modifier,
        content = {
            overlays.forEachIndexed { i, o ->
                OverlayBubble(
                    o, frameW,
                    Modifier
                        .graphicsLayer {
                            // graphicsLayer transforms after measurement, so scale and rotation
                            // never change the measured size or the centring below.
                            scaleX = o.scale
                            scaleY = o.scale
                            rotationZ = o.rot
                            // The bubble being edited is hidden.
                            alpha = if (i == editIdx) 0f else 1f
                        }
                        .then(bubbleMod(i)),
                )
            }
        },
    ) { measurables, constraints ->
        // Wrap-to-width: each bubble measures under its own
        // `wrap · frameW` bound so long text wraps at that fraction,
        // while a short message stays natural-width (its pill hugs the
        // text).
        val placeables = measurables.mapIndexed { i, m ->
            val frac = overlays.getOrNull(i)?.wrap ?: MAX_TEXT_WIDTH
            // A wrap fraction of zero or below still yields a positive width bound.
            val maxW = (frac * frameW).roundToInt().coerceAtLeast(1)
            // Only maxWidth is bounded; height stays unbounded so wrapped lines are never cut.
            m.measure(Constraints(maxWidth = maxW))
        }
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { i, p ->
                val o = overlays.getOrNull(i) ?: return@forEachIndexed
                // Centres the bubble on its relative point. Example: x = 0.5, frameW = 1080 and
                // width 400 gives 540 − 200 = 340.
                val x = (o.x * frameW - p.width / 2f).roundToInt()
                val y = (o.y * frameH - p.height / 2f).roundToInt()
                p.place(x, y)
            }
        }
    }
}

/** Does this photo already fill a 9:16 story canvas (within 14% of the
 *  ratio)? Unknown sizes count as filling. They do → slight crop;
 *  anything grossly off-ratio renders fit instead of cropped badly. */
fun fillsFrame(w: Int?, h: Int?): Boolean {
    // Missing or non-positive sizes count as filling, so they crop.
    if (w == null || h == null || w <= 0 || h <= 0) return true
    val ratio = w.toFloat() / h.toFloat()
    // The relative error must be under 14%, so ratios from about 0.484 to 0.641 crop. Example:
    // 1080×1920 is 0.5625, an error of 0, so it crops; 3:4 is 0.75, an error of 0.333, so it fits.
    return kotlin.math.abs(ratio - STORY_ASPECT) / STORY_ASPECT < 0.14f
}

/** Decode a story file into a bounded ImageBitmap: SecureMedia bytes →
 *  inJustDecodeBounds → inSampleSize; [maxEdge] ≈ the long edge.
 *  Returns null when the file can't be read or decoded. */
suspend fun decodeStoryBitmap(context: Context, file: File, maxEdge: Int): StoryBitmap? =
    withContext(Dispatchers.IO) {
        try {
            // Unreadable story bytes end the decode with null.
            val raw = SecureMedia.storyBytes(context, file) ?: return@withContext null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass only reads the header into opts and allocates no pixels, so the real
            // decode can be sized before any memory is committed.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
            // A header that fails to parse leaves non-positive sizes, which ends the decode here.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return@withContext null
            var sample = 1
            // Doubles the sample only while the decoded long edge would stay at or above maxEdge,
            // so the result is never smaller than requested. Example: 4000 px long edge with
            // maxEdge 1080 gives 4000/2 = 2000 ≥ 1080, so sample becomes 2; then 4000/4 = 1000 <
            // 1080 stops, and the decode is 2000 px.
            while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(
                raw, 0, raw.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@withContext null
            // 1-pixel average — the backdrop tint for the FIT path.
            // A failure falls back to a neutral dark tone.
            val avg = runCatching {
                // Filtered scaling to 1×1 blends the whole image into one pixel.
                val one = Bitmap.createScaledBitmap(bitmap, 1, 1, true)
                val c = Color(one.getPixel(0, 0))
                // createScaledBitmap can hand back the source itself, and recycling that would
                // destroy the bitmap being returned.
                if (one !== bitmap) one.recycle()
                c
            }.getOrDefault(Color(0xFF1B1F27))
            // The width and height are the sampled bitmap's, not the file's.
            StoryBitmap(bitmap.asImageBitmap(), bitmap.width, bitmap.height, avg)
        } catch (_: OutOfMemoryError) {
            // Oversized image on a small heap — treated like any failed decode.
            null
        } catch (_: Exception) {
            null
        }
    }

/** Dark vertical gradient derived from [avg]: same atmosphere,
 *  without competing with the photo. */
fun averageBackdrop(avg: Color): Brush = Brush.verticalGradient(
    listOf(
        Color(avg.red * 0.45f, avg.green * 0.45f, avg.blue * 0.45f),
        Color(avg.red * 0.20f, avg.green * 0.20f, avg.blue * 0.20f),
    ),
)

/** The story's photo, aspect-preserving per [fillsFrame].
 *  Uses the [StoryMemory] cache or decodes off-main, caches the result,
 *  and fires [onReady] with whether a photo is available. While nothing
 *  is decoded yet, [behind] is drawn instead; after a failed decode
 *  nothing is drawn. */
@Composable
fun StoryPhoto(
    file: File,
    frameW: Float,
    frameH: Float,
    onReady: (ok: Boolean) -> Unit,
    /** Placeholder shown until the photo is available. */
    behind: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val key = file.absolutePath
    // State is keyed on the path, so a new file starts fresh, and a cached photo draws on first
    // composition without the placeholder.
    val bitmap = remember(key) { mutableStateOf(StoryMemory.photo(key)) }
    val failed = remember(key) { mutableStateOf(false) }
    // This still runs on a cache hit, so onReady fires for every file.
    LaunchedEffect(key) {
        val cached = bitmap.value
        // The long edge is clamped to 480..2200. A 360×640 frame asks for 640, 1080×1920 asks for
        // 1920, and 1440×2560 asks for 2200.
        val result = cached ?: decodeStoryBitmap(
            context,
            file,
            max(frameW, frameH).roundToInt().coerceIn(480, 2200),
        )?.also { StoryMemory.putPhoto(file.absolutePath, it) }
        bitmap.value = result
        // This separates "still decoding" from "failed", which decides whether the placeholder
        // shows.
        failed.value = result == null
        onReady(result != null)
    }
    val decoded = bitmap.value
    if (decoded == null) {
        // Not decoded yet: show the placeholder unless decoding failed.
        if (!failed.value) behind()
        return
    }
    // Photos that fill crop edge to edge; the rest fit over a backdrop darkened from their average
    // colour.
    val fill = fillsFrame(decoded.width, decoded.height)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (fill) Modifier
                else Modifier.background(averageBackdrop(decoded.average)),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bitmap = decoded.image,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = if (fill) ContentScale.Crop else ContentScale.Fit,
        )
    }
}
