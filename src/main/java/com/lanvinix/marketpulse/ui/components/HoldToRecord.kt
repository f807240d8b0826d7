/*
 * Compose pieces for voice recording: a press-and-hold button, a panel shown while a recording is
 * locked, and a bar waveform. The button's pointer loop follows one finger and writes its upward
 * and sideways travel into two remembered offsets. Those offsets, as fractions of LOCK_DISTANCE
 * and CANCEL_DISTANCE, drive the lock arrow, the hint text and the colors on each recomposition.
 * When the hold ends, exactly one of onLock, onCancel or onFinish is called. isRecording and
 * isLocked come from the caller, so the caller switches the look after onStart and onLock.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import kotlin.math.abs
import kotlin.math.min

/**
 * Press-and-hold record button. Sliding up locks the recording; sliding
 * sideways past the hint threshold and releasing cancels it.
 */
@Composable
fun HoldToRecordButton(
    enabled: Boolean,
    isRecording: Boolean,
    modifier: Modifier = Modifier,
    isLocked: Boolean = false,
    accent: Color? = null,
    onNeedMic: () -> Unit,
    onStart: () -> Unit,
    onLock: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    /**
     * Reports the active finger's position during a hold, relative to the
     * button's top-left.
     */
    onDrag: ((x: Float, y: Float) -> Unit)? = null,
    /** Reports the lock and cancel progress (0..1) as the finger moves. */
    onLockProgress: ((lock: Float, cancel: Float) -> Unit)? = null,
) {
    val density = LocalDensity.current
    // Distances are in pixels; convert once and reuse.
    val lockDistPx = with(density) { LOCK_DISTANCE.toPx() }
    val cancelDistPx = with(density) { CANCEL_DISTANCE.toPx() }
    val appContext = LocalContext.current.applicationContext

    // Warm up the recorder once so the first long-press doesn't stall.
    LaunchedEffect(Unit) {
        VoiceRecorder.warmUp(appContext)
    }

    // Offsets in pixels, written only by the gesture loop and read here through progress. Both are
    // reset to 0 when a hold ends, so the hint and colors return to rest.
    var liveLockOffset by remember { mutableFloatStateOf(0f) }
    var liveCancelOffset by remember { mutableFloatStateOf(0f) }

    // Example: at density 2, LOCK_DISTANCE is 112px, so 56px of upward travel gives a lockProgress
    // of 0.5.
    val lockProgress = (liveLockOffset / lockDistPx).coerceIn(0f, 1f)
    val cancelProgress = (liveCancelOffset / cancelDistPx).coerceIn(0f, 1f)

    // Keyed on every value the loop captures, so a changed callback or threshold builds a new
    // handler. Because pointerInput below is keyed on this handler, a new one restarts the gesture
    // loop.
    val pointerHandler = remember(
        enabled, onNeedMic, onStart, onDrag, onLockProgress, lockDistPx, cancelDistPx, onCancel, onLock, onFinish,
    ) {
        PointerInputEventHandler {
            awaitEachGesture {
                // A down event that another handler already consumed still starts a hold.
                // Consuming it keeps ancestors from reacting to the same press.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                // While disabled, the press only asks for the microphone. The rest of the press is
                // swallowed, so no start, finish or cancel fires.
                if (!enabled) {
                    onNeedMic()
                    waitForRelease(down.id)
                    return@awaitEachGesture
                }
                onStart()
                val origin = down.position
                var locked = false
                while (true) {
                    // If the tracked pointer stops appearing in events, the hold ends as if
                    // released and falls through to cancel or finish.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    change.consume()
                    if (!change.pressed) break
                    // Only upward travel counts toward locking, and downward drags clamp to 0.
                    // Sideways travel counts in either direction.
                    liveLockOffset = (origin.y - change.position.y).coerceAtLeast(0f)
                    liveCancelOffset = abs(origin.x - change.position.x)
                    onDrag?.invoke(change.position.x, change.position.y)
                    onLockProgress?.invoke((liveLockOffset / lockDistPx).coerceIn(0f, 1f), (liveCancelOffset / cancelDistPx).coerceIn(0f, 1f))
                    // Locking happens as soon as the threshold is reached, while the finger is
                    // still down.
                    if (liveLockOffset >= lockDistPx) {
                        locked = true
                        break
                    }
                }
                // Lock takes precedence. Otherwise a hold cancels when its last sideways offset is
                // over 15% of the cancel distance, which is 14.4dp of the 96dp CANCEL_DISTANCE.
                val cancelled = !locked && liveCancelOffset / cancelDistPx > 0.15f
                // Reset before the callbacks run, so the state is already at rest when the caller
                // reacts.
                liveLockOffset = 0f
                liveCancelOffset = 0f
                when {
                    locked -> {
                        onLock()
                        // The finger is still down after locking; swallow the rest of the press.
                        waitForRelease(down.id)
                    }
                    cancelled -> onCancel()
                    else -> onFinish()
                }
            }
        }
    }

    Column(modifier = modifier) {
        // Hints appear only during an unlocked recording. Once locked, the finger no longer drives
        // anything.
        if (isRecording && !isLocked) {
            // Hint cluster above the button while recording: lock arrow and a hint line.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LockArrow(progress = lockProgress)
                Spacer(Modifier.height(4.dp))
                // Uses the same 0.15 threshold as the release decision, so the text always matches
                // what letting go will do.
                T(
                    if (cancelProgress > 0.15f) "برای لغو رها کنید" else "به بالا بکشید تا قفل شود",
                    vz(
                        10.5,
                        FontWeight.Medium,
                        color = if (cancelProgress > 0.15f) Pal.redSoft else Pal.muted,
                    ),
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
            }
        }

        // When locked, the button fills the size its modifier gives as a circle. Otherwise it is a
        // full-width rounded bar.
        val shape = if (isLocked) CircleShape else RoundedCornerShape(14.dp)
        // A non-zero cancelProgress only occurs during a hold, so its branch gives the same colors
        // as the isRecording branch. Locked and idle uses the given accent or the theme accent.
        val bg = when {
            cancelProgress > 0.15f -> if (isLocked) Pal.red else Pal.redBg
            isRecording -> if (isLocked) Pal.red else Pal.redBg
            isLocked -> accent ?: LocalAccent.current
            else -> Pal.input
        }
        val borderColor = if (isRecording) Pal.red else Pal.borderInput
        val contentColor = when {
            isLocked -> Color.White
            isRecording -> Pal.redSoft
            else -> Pal.body
        }

        Row(
            modifier = Modifier
                .then(if (isLocked) Modifier.fillMaxSize() else Modifier.fillMaxWidth())
                .clip(shape)
                .background(bg)
                .then(if (isLocked) Modifier else Modifier.border(1.dp, borderColor, shape))
                .pointerInput(enabled, pointerHandler)
                .padding(if (isLocked) 0.dp else 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        ) {
            Icon(Ic.mic, size = if (isLocked) 24.dp else 18.dp, tint = contentColor)
            if (!isLocked) {
                T(
                    when {
                        cancelProgress > 0.15f -> "رها کنید تا لغو شود"
                        isRecording -> "در حال ضبط…"
                        else -> "نگه دارید و حرف بزنید"
                    },
                    vz(12.5, FontWeight.Bold, color = contentColor),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lock icon over two stacked bars hinting that the user can slide up to lock.
 *
 * The cluster moves upward as the finger drags (`progress` climbs toward 1)
 * and brightens.
 */
@Composable
private fun LockArrow(progress: Float) {
    // Alpha runs from 0.35 at rest to 1.0 at full progress. The bottom padding grows from 0 to
    // 6dp, lifting the cluster upward.
    val alpha = 0.35f + 0.65f * progress
    Column(
        modifier = Modifier.padding(bottom = (progress * 6f).dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Ic.lock,
            size = 14.dp,
            tint = Pal.muted.copy(alpha = alpha),
        )
        // Two bars, each narrower and fainter than the one above.
        repeat(2) { i ->
            Box(
                Modifier
                    .size(width = (10 - i * 2).dp, height = 2.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(Pal.muted.copy(alpha = min((1f - i * 0.35f) * alpha, 1f))),
            )
        }
    }
}

/**
 * Panel shown while a recording is locked: timer, live waveform, lock glyph,
 * and cancel / finish buttons.
 */
@Composable
fun LockedRecordingPanel(
    timeLabel: String,
    amplitudes: List<Int>,
    /** Background color of the finish button. */
    finishColor: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
    onFinish: () -> Unit,
) {
    // Red-tinted card that holds a status row above two equal action buttons.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.redBgWeak)
            .border(1.dp, Pal.borderRed, RoundedCornerShape(14.dp))
            .padding(12.dp),
    ) {
        // Top row: timer, live waveform, lock glyph.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PulseDot(dotSize = 9.dp, color = Pal.red)
            T(
                timeLabel,
                vz(12.5, FontWeight.Bold, color = Pal.redSoft),
            )
            // Wrap the waveform so it sits at the trailing edge of the remaining space.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                LiveWaveform(amplitudes = amplitudes)
            }
            Icon(
                Ic.lock,
                size = 15.dp,
                tint = Pal.redSoft,
            )
        }
        Spacer(Modifier.height(12.dp))

        // Action row: cancel and finish.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so each gets half of the row minus the 8dp gap.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.input)
                    .border(1.dp, Pal.borderInput, RoundedCornerShape(10.dp))
                    .tap(onClick = onCancel)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("لغو", vz(12.5, FontWeight.Bold, color = Pal.redSoft))
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(finishColor)
                    .tap(onClick = onFinish)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                T("پایان ضبط", vz(12.5, FontWeight.Bold, color = Pal.ink))
            }
        }
    }
}

/**
 * Draws one bar per amplitude, scaled to the largest value but never to less than 1200. For [600,
 * 2400] the divisor is 2400, so the bars are 8.75dp and 23dp. For [600] alone the divisor is 1200,
 * giving 13.5dp, so quiet input stays low. An empty list draws nothing.
 */
@Composable
fun LiveWaveform(amplitudes: List<Int>, modifier: Modifier = Modifier) {
    val maxAmp = amplitudes.maxOrNull() ?: 0
    val norm = maxAmp.coerceAtLeast(1200)
    val barWidth = 3.dp
    Row(
        modifier = modifier.height(24.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        amplitudes.forEach { amp ->
            val frac = (amp.toFloat() / norm).coerceIn(0f, 1f)
            // Heights range from 4dp to 23dp, fitting inside the 24dp row aligned to the bottom.
            val h = 4 + frac * 19
            Box(
                modifier = Modifier
                    .width(barWidth)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Pal.red),
            )
        }
    }
}

/**
 * Consumes events for the pointer [pressId] until it is released or no longer
 * reported.
 */
internal suspend fun AwaitPointerEventScope.waitForRelease(
    pressId: PointerId,
) {
    while (true) {
        val event = awaitPointerEvent()
        // A pointer missing from the event is treated as released, which ends the wait.
        val change = event.changes.firstOrNull { it.id == pressId } ?: return
        change.consume()
        if (!change.pressed) return
    }
}

/**
 * Both distances are converted to pixels on each composition of the button using the current
 * density.
 */
private val LOCK_DISTANCE = 56.dp
private val CANCEL_DISTANCE = 96.dp
