package com.lanvinix.marketpulse.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.lanvinix.marketpulse.net.VideoItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.video.VideoEdit
import com.lanvinix.marketpulse.v6.video.VideoEngine
import com.lanvinix.marketpulse.v6.video.VideoOrientationState
import com.lanvinix.marketpulse.v6.video.VideoPip
import com.lanvinix.marketpulse.v6.video.VideoPipState
import com.lanvinix.marketpulse.v6.video.VideoPlace
import com.lanvinix.marketpulse.v6.video.speedText
import com.lanvinix.marketpulse.v6.video.tapSide
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** فاصله دابل‌تپ سریع (ms). */
private const val DOUBLE_TAP_MS = 300L

/**
 * تشخیص ضربه روی تصویر: ضربه‌های پشت‌سرهم در یک سمت پرش ۱۰ ثانیه‌ای می‌دهند،
 * ضربه تکی کنترل‌ها را باز/بسته می‌کند.
 */
private fun onTap(
    memory: TapMemory,
    onSeekSigned: (signed: Int) -> Unit,
    onToggleOverlay: () -> Unit,
    scope: CoroutineScope,
    viewWidth: MutableIntState,
    lastTapSide: MutableIntState,
    seekAccumulated: MutableIntState,
    tapCount: MutableIntState,
    doubleTapPending: MutableState<Boolean>,
    o: Offset
) {
    val now = SystemClock.uptimeMillis()
    // تا وقتی ویدیو آماده نیست یا خطا دارد، سمتی در نظر گرفته نمی‌شود
    val side = if (VideoEngine.prepared && !VideoEngine.failed) {
        tapSide(o.x, viewWidth.intValue)
    } else {
        0
    }
    // Once a double-tap has set lastTapSide, every later side tap seeks at once; a tap on the
    // other side restarts the running total from zero.
    if (lastTapSide.intValue != 0 && side != 0) {
        // فلش متوالی
        memory.pending?.cancel()
        if (side != lastTapSide.intValue) {
            lastTapSide.intValue = side
            seekAccumulated.intValue = 0
        }
        onSeekSigned(side * 10000) // +۱۰ث در جهت side
        // The total counts seconds: three chained taps on one side give 10, 20, then 30.
        seekAccumulated.intValue = seekAccumulated.intValue + 10
        tapCount.intValue = tapCount.intValue + 1
    } else if (side != 0 && side == memory.lastSide && now - memory.lastAt < DOUBLE_TAP_MS) {
        // دابل‌تپ سریع.
        memory.pending?.cancel()
        // Clearing lastAt stops this second tap from pairing with a later one as a fresh
        // double-tap.
        memory.lastAt = 0L
        onSeekSigned(side * 10000)
        lastTapSide.intValue = side
        seekAccumulated.intValue = 10
        tapCount.intValue = tapCount.intValue + 1
        doubleTapPending.value = false
    } else {
        memory.lastAt = now
        memory.lastSide = side
        memory.pending?.cancel()
        // Side 0 means the video is not ready, has failed, or the tap missed both sides, so the
        // controls toggle with no wait.
        if (side == 0) {
            onToggleOverlay()
        } else {
            // منتظر ضربه دوم می‌ماند؛ اگر نیامد کنترل‌ها باز/بسته می‌شوند
            memory.pending = scope.launch {
                delay(DOUBLE_TAP_MS)
                onToggleOverlay()
            }
        }
    }
}

private fun onDrag(
    landscape: Boolean,
    dragJob: MutableState<Job?>,
    dragOffset: MutableFloatState,
    offset: Float
) {
    // Stops a running ease-back so it does not fight the finger.
    dragJob.value?.cancel()
    // Portrait follows downward drags only; landscape never moves.
    dragOffset.floatValue = if (!landscape) offset.coerceAtLeast(0.0f) else 0.0f
}

private fun onDragEnd(
    threshold: Float,
    landscape: Boolean,
    orientation: VideoOrientationState,
    onSwipeDown: () -> Unit,
    canOpenPanel: Boolean,
    scope: CoroutineScope,
    dragging: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    dragJob: MutableState<Job?>,
    drag: Float
) {
    // While the panel is open, a long enough swipe either way only closes it.
    if (dragging.value) {
        if (abs(drag) > threshold) {
            dragging.value = false
        }
    } else if (landscape) {
        if (drag > threshold) {
            orientation.toPortrait()
        }
    } else if (drag > threshold) {
        onSwipeDown()
    } else if (drag < -threshold) {
        if (canOpenPanel) {
            dragging.value = true
        } else {
            orientation.toLandscape()
        }
    }
    // بازگرداندن نرم جابه‌جایی به صفر
    val start = dragOffset.floatValue
    dragJob.value = scope.launch {
        animate(start, 0.0f) { value, _ ->
            dragOffset.floatValue = value
        }
    }
}

private fun onOpenVideo(
    model: AppViewModel,
    item: VideoItem,
    context: Context,
    position: Int,
    v: VideoItem
) {
    // The current video's position is saved before openVideo switches to another one.
    savePosition(item, context, position, true)
    model.openVideo(v)
}

private fun onPipClick(videoPipState: VideoPipState, model: AppViewModel, context: Context) {
    if (!videoPipState.enterNow()) {
        model.showToast(
            if (!VideoPip.allowed(context)) {
                L.t(
                    "\u067e\u0646\u062c\u0631\u0647 \u0634\u0646\u0627\u0648\u0631 \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06af\u0648\u0634\u06cc \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a.",
                    "Picture-in-picture is turned off for this app in phone settings."
                )
            } else {
                L.t(
                    "\u067e\u0646\u062c\u0631\u0647 \u0634\u0646\u0627\u0648\u0631 \u0628\u0627\u0632 \u0646\u0634\u062f.",
                    "Could not open the floating window."
                )
            },
            false
        )
    }
}

private fun onEditClick(
    function: () -> Unit,
    model: AppViewModel,
    context: Context,
    item: State<VideoItem>,
    place: State<VideoPlace>
) {
    function()
    VideoEdit.open(
        model,
        context,
        item.value,
        place.value
    )
}

private fun onBack(
    landscape: Boolean,
    orientation: VideoOrientationState,
    model: AppViewModel,
    dragging: MutableState<Boolean>
) {
    // Back closes the panel first, then leaves landscape, and only then closes the video.
    if (dragging.value) {
        dragging.value = false
    } else if (landscape) {
        orientation.toPortrait()
    } else {
        model.closeVideo()
    }
}

private fun speedShort(s: Float): String {
    // The 0.01 tolerance shows a speed such as 1.005 as "1x".
    if (abs(s - 1.0f) < 0.01f) {
        return "1x"
    }
    return speedText(s)
}

private fun Context.findActivity(): Activity? {
    var context = this
    // Unwraps ContextWrapper layers and returns null if the chain ends without an Activity.
    while (context !is Activity) {
        if (context !is ContextWrapper) {
            return null
        }
        context = context.baseContext
    }
    return context
}
