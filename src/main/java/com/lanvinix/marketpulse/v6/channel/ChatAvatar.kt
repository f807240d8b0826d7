package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.AvatarSpec
import kotlinx.coroutines.delay

/**
 * Avatar for a chat row. A chat id that is not a `ch:` id and has a profile key
 * ([ChannelProfileApi.keyOf]) paints that identity's main photo from [ChannelProfileStore];
 * any other chat paints the path of a `fallback` given as an [AvatarSpec.Photo].
 * With no photo path, the drawn form of `fallback` (see [drawnOf]) is painted as a plain
 * [com.lanvinix.marketpulse.v6.Avatar].
 */
@Composable
fun ChatAvatar(
    chatId: String,
    fallback: AvatarSpec,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // A `ch:` id never takes the profile photo, even when it has a profile key.
    val photoable = !chatId.startsWith("ch:") && ChannelProfileApi.keyOf(chatId) != null
    // Prime the system profile cache before reading the photo.
    if (photoable) LaunchedEffect(Unit) { ChannelProfileStore.ensureSys(ctx) }
    val mediaPath =
        if (photoable) ChannelProfileStore.mainPhoto(chatId)?.path
        else (fallback as? AvatarSpec.Photo)?.path
    // The drawn form is both the no-photo avatar and the placeholder under a photo, so the
    // fallback's letter and colors show until the bitmap loads.
    val bundled = drawnOf(fallback)

    if (mediaPath == null) Avatar(spec = bundled, size = size, modifier = modifier)
    else PhotoAvatar(path = mediaPath, under = bundled, size = size, modifier = modifier)
}
/** The drawn rendering for a spec: an [AvatarSpec.Photo]'s letter and colors become a plain
 *  [AvatarSpec.Initial]; every other spec passes through untouched. */
fun drawnOf(spec: AvatarSpec): AvatarSpec =
    if (spec is AvatarSpec.Photo) AvatarSpec.Initial(spec.text, spec.c1, spec.c2) else spec

/** Best-effort decoded bitmap for [path] at [edgePx], or null until it is loaded
 *  (a cached bitmap is returned at once; otherwise it is loaded, with one retry
 *  after a delay). */
@Composable
fun rememberPhotoBitmap(path: String?, edgePx: Int): ImageBitmap? {
    val ctx = LocalContext.current
    var shown by remember { mutableStateOf<Pair<String, ImageBitmap>?>(null) }
    val fresh = path?.let { PhotoBitmaps.peek(it, edgePx) }
    LaunchedEffect(path, edgePx) {
        if (path == null) return@LaunchedEffect
        // A cache hit was already returned through fresh during composition, so no load runs for
        // it.
        if (PhotoBitmaps.peek(path, edgePx) != null) return@LaunchedEffect
        var bmp = PhotoBitmaps.load(ctx, path, edgePx)
        if (bmp == null) {
            // A second miss leaves the result null, so the caller keeps its placeholder. Changing
            // path or edgePx, or leaving composition, cancels this wait.
            delay(3000) // retry once
            bmp = PhotoBitmaps.load(ctx, path, edgePx)
        }
        // Only a successful load is stored, paired with its path for the check on return.
        if (bmp != null) shown = path to bmp
    }
    // The stored bitmap is kept only while it belongs to the current path, so a path change never
    // flashes the previous photo; a cache hit read during composition wins over it.
    return if (path == null) null else fresh ?: shown?.takeIf { it.first == path }?.second
}

/** A circular photo avatar, falling back to [under] (rendered as a plain [Avatar])
 *  when no photo is loadable yet. */
@Composable
fun PhotoAvatar(path: String, under: AvatarSpec, size: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // The pixel edge is part of the cache key, so one dp size gives different keys on different
    // screens; 40.dp at density 3.0 gives 120.
    val edgePx = with(density) { size.roundToPx() }
    val image = rememberPhotoBitmap(path, edgePx)
    if (image == null) {
        Avatar(spec = under, size = size, modifier = modifier)
    } else {
        Box(
            modifier
                .size(size)
                .clip(CircleShape),
        ) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** A rectangular photo painted into a caller-sized `Modifier` box, using the same bitmap
 *  resolver as [PhotoAvatar]. [background] fills the box while the bitmap is not loaded. */
@Composable
fun PhotoImage(
    path: String,
    edgePx: Int,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    background: Color = Color(0xFF1F2A37),
) {
    val bitmap = rememberPhotoBitmap(path, edgePx)
    // Once loaded, the fill turns transparent, so any area the image leaves uncovered shows what
    // lies behind the box.
    Box(modifier.background(if (bitmap == null) background else Color.Transparent)) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
        }
    }
}
