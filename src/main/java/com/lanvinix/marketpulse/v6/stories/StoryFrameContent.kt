/*
 * Renders one story frame in layers: the media (a photo, or a looping video), the overlay pieces,
 * a full-size gesture layer, a trash bin shown while dragging, and a hint for empty text stories.
 * All state is hoisted, so the caller owns the overlays, their measured sizes, and the editing and
 * dragging indices, while the tap and drag handlers here change them in place. Overlay positions
 * are stored as fractions of the frame size. Bubble sizes measured by the overlay layer are
 * recorded by overlay key, and hit-testing and the trash check then read them back.
 */
package com.lanvinix.marketpulse.v6.stories

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The live/preview frame (media + overlay layer). */
@Composable
internal fun StoryFrameContent(
    scope: BoxWithConstraintsScope,
    frameWidthPx: Float,
    frameHeightPx: Float,
    overlays: SnapshotStateList<StoryOverlay>,
    kind: MutableState<String>,
    photo: MutableState<StoryBitmap?>,
    videoUri: MutableState<Uri?>,
    resum: Boolean,
    top: Boolean,
    videoSize: MutableState<StoryPrep.VideoInfo?>,
    editing: MutableState<Int?>,
    sizes: SnapshotStateMap<Long, IntSize>,
    dragging: MutableState<Int?>,
    overTrash: MutableState<Boolean>,
    frameWidth: MutableFloatState,
) {
    val density = LocalDensity.current

    SideEffect {
        // SideEffect runs only after a composition is applied, so the shared width is published
        // for the frame actually shown; the comparison skips the write when the width has not
        // changed.
        if (frameWidth.floatValue != frameWidthPx) frameWidth.floatValue = frameWidthPx
    }
    // Media (fixed layer). A photo that fills the frame is cropped edge-to-edge;
    // otherwise it fits whole over a backdrop derived from its average colour.
    when (kind.value) {
        "photo" -> photo.value?.let { b ->
            val full = fillsFrame(b.width, b.height)
            Box(
                Modifier
                    .fillMaxSize()
                    .then(if (full) Modifier else Modifier.background(averageBackdrop(b.average))),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    b.image, null, Modifier.fillMaxSize(),
                    contentScale = if (full) ContentScale.Crop else ContentScale.Fit,
                )
            }
        }
        "video" -> videoUri.value?.let { u ->
            val worker = "compose:$u"
            // The video plays only when no overlay is being edited and both top and resum are
            // true, so opening the text editor pauses it.
            StoryVideo(
                key = worker, null, "", containerWidth = frameWidthPx, containerHeight = frameHeightPx,
                width = videoSize.value?.width, height = videoSize.value?.height,
                playing = editing.value == null && top && resum,
                uri = u, loop = true,
            )
        }
    }

    // Overlay layer.
    OverlayLayer(
        overlays, frameWidthPx, frameHeightPx,
        Modifier.fillMaxSize(),
        editIdx = editing.value ?: -1,
        bubbleMod = remember {
            { i: Int ->
                val k = overlays.getOrNull(i)?.key ?: -1L
                // Sizes are keyed by overlay key rather than index, so entries stay correct when
                // items are removed or reordered; an index with no overlay records under -1L. The
                // remembered lambda reads overlays each time it is called, so indices resolve
                // against the current list.
                Modifier.onSizeChanged { sizes[k] = it }
            }
        },
    )

    // Overlay gestures + tap-to-edit.
    Box(Modifier.fillMaxSize().pointerInput(frameWidthPx, frameHeightPx) {
        // The block restarts whenever the frame dimensions change, and that restart closes any
        // open editor.
        editing.value = null
        // The two launches run the tap and drag detectors side by side on the same pointer stream.
        coroutineScope {
            launch {
                detectTapGestures(
                    onTap = { off ->
                        val hit = hitTest(overlays, sizes, off.x, off.y, frameWidthPx, frameHeightPx, density)
                        // Tap an existing piece of text to edit it; tapping empty canvas of a
                        // text story opens a new floating text.
                        if (hit >= 0) {
                            editing.value = hit
                        } else if (hit < 0 && kind.value == "text") {
                            // The new overlay is appended, so its index is the list's last index,
                            // which becomes the editing target.
                            val ov = newTextAt(off, frameWidthPx, frameHeightPx, density)
                            overlays.add(ov)
                            editing.value = overlays.lastIndex
                        }
                    },
                )
            }
            launch {
                detectDragGestures(
                    onDragStart = { off ->
                        val hit = hitTest(overlays, sizes, off.x, off.y, frameWidthPx, frameHeightPx, density)
                        dragging.value = hit.takeIf { it >= 0 }
                    },
                    onDrag = { _, drag ->
                        val i = dragging.value ?: return@detectDragGestures
                        if (i >= overlays.size) return@detectDragGestures
                        val ov = overlays[i]
                        val nx = (ov.x + drag.x / frameWidthPx).coerceIn(-0.5f, 1.5f)
                        val ny = (ov.y + drag.y / frameHeightPx).coerceIn(-0.5f, 1.5f)
                        overlays[i] = ov.copy(x = nx, y = ny)
                        // Flip to the bin look once the item is over it, ready to drop.
                        overTrash.value = inTrash(
                            nx * frameWidthPx, ny * frameHeightPx, overlays[i], sizes[overlays[i].key], density,
                        )
                    },
                    onDragEnd = {
                        val i = dragging.value
                        // Release inside the trash zone → delete the item.
                        val dropped = i != null && i < overlays.size && inTrash(
                            overlays[i].x * frameWidthPx, overlays[i].y * frameHeightPx,
                            overlays[i], sizes[overlays[i].key], density,
                        )
                        if (dropped) {
                            // Removing the item's size entry keeps the map from holding keys of
                            // deleted overlays.
                            val removed = overlays.removeAt(i)
                            sizes.remove(removed.key)
                        } else if (kind.value == "text") {
                            trashRemove(overlays, sizes, i, frameWidthPx, frameHeightPx, density)
                        }
                        dragging.value = null
                        overTrash.value = false
                    },
                    onDragCancel = { dragging.value = null; overTrash.value = false },
                )
            }
        }
    })

    // Trash bin at the bottom-centre while an item is being dragged; it grows and
    // turns red while the item is over it.
    if (dragging.value != null) {
        // The bin exists only during a drag. Its alignment comes from the outer box scope because
        // align is only available inside a box scope.
        Box(
            with(scope) { Modifier.align(Alignment.BottomCenter) }
                .padding(bottom = 26.dp)
                .size(if (overTrash.value) 62.dp else 52.dp)
                .clip(CircleShape)
                .background(if (overTrash.value) Pal.red else Color(0x66000000)),
            contentAlignment = Alignment.Center,
        ) { TgIcon(TgIcons.delete, Color.White, 26.dp) }
    }

    // Empty-text hint.
    if (kind.value == "text" && overlays.isEmpty() && editing.value == null)
        // The hint shows only for a text story that has no overlays and no open editor, and it
        // disappears once the first tap adds text.
        StoryNote(tr("برای نوشتن، روی صفحه بزنید", "Tap to write"),
            with(scope) { Modifier.align(Alignment.Center) })

}
