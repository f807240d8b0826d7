/*
 * Runs one pass per touch gesture: the first down picks an overlay by hit test, and each later
 * pointer event moves, scales and rotates that overlay in the shared snapshot list. On release it
 * either removes the overlay or sets the editing index. The dragging, overTrash and editing states
 * are written here for other composables to read, and they are cleared at the end of every
 * gesture.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Pointer handler for story overlays: drags, pinches and rotates the touched overlay,
 * deletes it when dropped on the trash area and opens the editor on a plain tap.
 */
class StoryOverlayGestureHandler(
    private val overlays: SnapshotStateList<StoryOverlay>,
    private val sizes: SnapshotStateMap<Long, IntSize>,
    private val fw: Float, private val fh: Float,
    private val density: Density,
    private val dragging: MutableState<Int?>,
    private val overTrash: MutableState<Boolean>,
    private val editing: MutableState<Int?>,
    private val kind: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed false, the gesture still starts if another handler already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val idx = hitOverlay(overlays, sizes, down.position, fw, fh, density)
            val slop = viewConfiguration.touchSlop
            // Pan is normalised by the frame size, so with fw = 1080 a 54 px drag shifts x by 0.05
            // of the frame width.
            var acc = Offset.Zero                       // accumulated pan since the first down
            var moved = false                            // a transform happened beyond the tap slop
            if (idx != null) dragging.value = idx
            while (true) {
                val ev = awaitPointerEvent()
                val pressed = ev.changes.any { it.pressed }
                // The loop ends only when every pointer has lifted, so a pinch continues while one
                // finger stays down.
                if (!pressed) break
                if (idx != null) {
                    val pan = ev.calculatePan()
                    val zoom = ev.calculateZoom()
                    val rot = ev.calculateRotation()
                    acc += pan
                    // Once set, moved stays true, and any zoom or rotation counts as movement even
                    // below the slop.
                    if (!moved && (acc.getDistance() > slop || zoom != 1f || rot != 0f)) moved = true
                    // The size check avoids indexing past the end if the list shrank during the
                    // gesture.
                    if (moved && idx < overlays.size) {
                        val o = overlays[idx]
                        // Scale is clamped to the range 0.3 to 8, so 6 × 1.5 gives 8.
                        overlays[idx] = o.copy(
                            x = (o.x + pan.x / fw).coerceIn(0f, 1f),
                            y = (o.y + pan.y / fh).coerceIn(0f, 1f),
                            scale = (o.scale * zoom).coerceIn(0.3f, 8f),
                            rot = normAngle(o.rot + rot),
                        )
                    }
                    val pt = ev.changes.first().position
                    // With density 2 and fh = 2000, the trash zone is y > 1760 and within 140 px
                    // of the horizontal centre.
                    overTrash.value = moved && pt.y > fh - 120 * density &&
                        abs(pt.x - fw / 2f) < 70 * density
                } else {
                    acc += ev.calculatePan()
                    if (acc.getDistance() > slop) moved = true
                }
                // Consuming every change keeps other pointer handlers from reacting to this
                // gesture.
                ev.changes.forEach { it.consume() }
            }
            if (idx != null) {
                if (overTrash.value && idx < overlays.size) {
                    // The size entry is removed by key before removeAt, because removeAt shifts
                    // the indices of later overlays.
                    sizes.remove(overlays[idx].key)
                    overlays.removeAt(idx)
                } else if (!moved) editing.value = idx        // tap on an overlay → edit it
            } else if (!moved && kind.value == "text") editing.value = -1   // tap on empty area
            dragging.value = null; overTrash.value = false
        }
    }
}
