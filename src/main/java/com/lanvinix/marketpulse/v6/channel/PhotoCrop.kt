/*
 * Shows a full-screen dialog that steps through a list of photo Uris, decoding each one in the
 * background and letting the user pan and pinch-zoom it under a circular mask drawn over a centred
 * square. Per-photo state (bitmap, failure flag, scale, pan) is keyed on the current Uri, so it
 * resets for each photo, while the index and the collected results last until the list itself
 * changes. Gestures update scale and pan, which drive a graphicsLayer on the image and are clamped
 * so the photo always covers the square. The action button turns that same scale and pan into a
 * crop centre and size measured in the source image, records it and moves on. Photos that fail to
 * decode can only be skipped and add nothing, and after the last photo onDone receives the
 * gathered sources; a separate small composable draws a round camera button.
 */
package com.lanvinix.marketpulse.v6.channel

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.DialogBars
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Square crop for the chosen photos, one at a time: drag to reposition, pinch to zoom.
 * This only records where the crop sits (three numbers per photo).
 */

@Composable
fun PhotoCropDialog(
    uris: List<Uri>,
    onDone: (List<ChannelProfileStore.Source>) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Walk the photos one at a time, crop by crop.
    var index by remember(uris) { mutableIntStateOf(0) }
    // Holds one Source per photo the user confirms; skipped photos add nothing, so this can end up
    // shorter than uris or even empty. It is keyed on uris like index, so a new list starts over.
    val done = remember(uris) { mutableStateListOf<ChannelProfileStore.Source>() }
    // With an empty list this is null: nothing loads, the spinner stays up and the action button
    // stays disabled, which leaves Cancel as the only way out.
    val currentUri = uris.getOrNull(index)

    // Keyed on currentUri, so moving to the next photo discards the old bitmap, failure flag, zoom
    // and pan, and each photo opens unzoomed and centred.
    var bitmap by remember(currentUri) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(currentUri) { mutableStateOf(false) }
    var scale by remember(currentUri) { mutableFloatStateOf(1f) }
    var pan by remember(currentUri) { mutableStateOf(Offset.Zero) }

    // Restarts the decode for each new Uri; the coroutine for the previous key is cancelled when
    // the key changes.
    LaunchedEffect(currentUri) {
        val uri = currentUri ?: return@LaunchedEffect
        // Decode off the main thread.
        val loaded = withContext(Dispatchers.IO) { PhotoPrep.decodeOriented(context, uri, 1600) }
        // A null decode result marks the photo failed, which swaps the spinner for an error line
        // and turns the button into Skip.
        if (loaded == null) failed = true else bitmap = loaded.asImageBitmap()
    }

    // The only way forward. It records the optional result, then either bumps index, which re-keys
    // all per-photo state, or on the last photo hands onDone a copy of done.
    fun advance(source: ChannelProfileStore.Source?) {
        if (source != null) done.add(source)
        if (index + 1 < uris.size) index += 1 else onDone(done.toList())
    }

    // Turning off the platform width lets the dialog fill the screen, and with
    // decorFitsSystemWindows off the content draws behind the system bars, which is why the bottom
    // row adds navigationBarsPadding.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DialogBars(true)
        CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                val density = LocalDensity.current
                // The crop area: the largest square the screen fits, leaving room for the bars.
                val boxPx = with(density) { min(maxWidth.toPx(), maxHeight.toPx() - 220.dp.toPx()) - 24.dp.toPx() }

                val bmp = bitmap
                if (bmp != null) {
                    val iw = bmp.width.toFloat()
                    val ih = bmp.height.toFloat()
                    // Base scale: the photo's short side fills the crop square.
                    val base = boxPx / min(iw, ih)

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(bmp) {
                                detectTransformGestures(panZoomLock = false) { centroid, panDelta, zoomDelta, _ ->
                                    val newScale = (scale * zoomDelta).coerceIn(1f, 6f)
                                    // This is the growth left after the clamp, so at the 1x or 6x
                                    // limit it is 1 and the pan stays anchored instead of
                                    // drifting.
                                    val ratio = newScale / scale
                                    val centre = Offset(size.width / 2f, size.height / 2f)
                                    // Zooms about the finger centroid. With c = centroid − centre,
                                    // where the unpanned photo sits and graphicsLayer scales from,
                                    // setting pan to (pan − c)·ratio + c keeps the same photo
                                    // point under the fingers, and then the drag delta is added.
                                    // Example: pan 0, c = (100, 0) and ratio 2 give pan (−100, 0).
                                    val keptPan = (pan - (centroid - centre)) * ratio + (centroid - centre) + panDelta
                                    scale = newScale
                                    // Clamping against the new scale means zooming out cannot
                                    // leave an edge inside the square.
                                    pan = clampPan(base, iw, boxPx, ih, keptPan, newScale)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The zoomable photo, sized so its short side matches the crop square.
                        Image(
                            bitmap = bmp,
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier
                                .requiredSize(
                                    width = with(density) { (iw * base).toDp() },
                                    height = with(density) { (ih * base).toDp() },
                                )
                                .graphicsLayer {
                                    // graphicsLayer scales about the layer's centre by default and
                                    // translates in screen pixels, which is the same frame the
                                    // gesture and crop maths use.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = pan.x
                                    translationY = pan.y
                                },
                        )
                        // Mask over the photo: dim outside the circle, a ring around it.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The square is centred in the same box the photo is centred in, so a
                            // pan of zero means the photo centre and the crop centre coincide.
                            val left = (size.width - boxPx) / 2f
                            val top = (size.height - boxPx) / 2f
                            val rect = Rect(Offset(left, top), Size(boxPx, boxPx))
                            // With EvenOdd fill, the full-screen rect plus the inscribed oval
                            // leaves the oval unfilled, so only the area outside the circle is
                            // dimmed; the recorded crop is still the square around it.
                            val hole = Path().apply { fillType = PathFillType.EvenOdd }
                            hole.addRect(Rect(Offset.Zero, size))
                            hole.addOval(rect)
                            drawPath(hole, Color.Black.copy(alpha = 0.6f))
                            drawOval(
                                color = Color.White.copy(alpha = 0.85f),
                                topLeft = rect.topLeft,
                                size = rect.size,
                                style = Stroke(width = 1.5.dp.toPx()),
                            )
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (failed) {
                            T(
                                tr("این عکس خوانده نشد", "This photo could not be read"),
                                tg(15f, color = Color.White),
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(34.dp),
                                color = Color.White,
                                strokeWidth = 3.dp,
                            )
                        }
                    }
                }

                // Top: which photo this is out of the batch.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .safeTopPadding()
                        .padding(top = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    T(
                        tr("برش عکس کانال", "Crop channel photo"),
                        tg(17f, weight = FontWeight.Bold, color = Color.White),
                    )
                    // The counter appears only for batches of more than one photo.
                    if (uris.size > 1) {
                        T(
                            "${index + 1} ${tr("از", "of")} ${uris.size}",
                            tg(13.5f, color = Color.White.copy(alpha = 0.7f)),
                        )
                    }
                }

                // Bottom bar: cancel · next/done.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        tr("انصراف", "Cancel"),
                        tg(16f, weight = FontWeight.SemiBold, color = Color.White),
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .press(onClick = onCancel)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                    // Chooses between Next and Done. It is checked after failed, so a failed last
                    // photo still reads Skip.
                    val last = index + 1 >= uris.size
                    T(
                        when {
                            failed -> tr("رد کردن", "Skip")
                            !last -> tr("بعدی", "Next")
                            else -> tr("انجام شد", "Done")
                        },
                        tg(16f, weight = FontWeight.Bold, color = Color.White),
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(if (bitmap != null || failed) accent else accent.copy(alpha = 0.4f))
                            .press(enabled = bitmap != null || failed) {
                                val uri = currentUri ?: return@press
                                // bmp is the bitmap seen when this frame was composed. A failed or
                                // missing bitmap advances with no Source.
                                if (failed || bmp == null) {
                                    advance(null)
                                    return@press
                                }
                                // Crop centre as a fraction of the source photo's width and height.
                                val imgW = bmp.width.toFloat()
                                val imgH = bmp.height.toFloat()
                                val base = boxPx / min(imgW, imgH)
                                val shown = base * scale
                                // This undoes the on-screen pan in source pixels. Example: pan.x
                                // 150 with shown 0.75 is 200 source px, so cx = (800 − 200) / 1600
                                // = 0.375; dragging the photo right moves the crop toward its left
                                // side.
                                val cx = (imgW / 2f - pan.x / shown) / imgW
                                val cy = (imgH / 2f - pan.y / shown) / imgH
                                // A square taking `boxPx` displayed pixels, normalised to the source's short side.
                                val sizeNorm = (boxPx / shown) / min(imgW, imgH)
                                advance(ChannelProfileStore.Source(uri, PhotoPrep.Crop(cx, cy, sizeNorm)))
                            }
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}

/** Keeps a zoomed-in photo covering the whole square — a crop is never allowed to show a blank edge. */
private fun clampPan(base: Float, iw: Float, boxPx: Float, ih: Float, pan: Offset, scale: Float): Offset {
    // The on-screen size of the photo after zoom, before the pan is applied.
    val dispW = iw * (base * scale)
    val dispH = ih * (base * scale)
    // Half the overhang on each side. Example: 1600×1200 with base 0.75 at scale 1 in a 900 px
    // square gives maxX 150 and maxY 0, so only horizontal panning is possible until the user
    // zooms in.
    val maxX = max(0f, (dispW - boxPx) / 2f)
    val maxY = max(0f, (dispH - boxPx) / 2f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}

/** A small round camera badge. */
@Composable
fun CameraBadge(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A 32dp accent-coloured circle with a white camera icon; the clip comes before press, so the
    // touch area and ripple follow the circle.
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(accent)
            .press(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        TgIcon(TgIcons.photoCameraFill, Color.White, 18.dp)
    }
}
