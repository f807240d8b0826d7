package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import kotlinx.coroutines.coroutineScope
import java.util.Locale

@Composable
fun FastPill(modifier: Modifier = Modifier) {
    // Forces left-to-right so "2x" stays before the icon even under a right-to-left locale.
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
            T("2x", tg(14f, FontWeight.Bold, Color.White, 18f).ltr())
            Spacer(Modifier.width(5.dp))
            TgIcon(YtIcons.fastForward, Color.White, 18.dp)
        }
    }
}

@Composable
fun ZoomPill(value: Float, onReset: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.clip(RoundedCornerShape(16.dp))
            .background(Color(0x99000000))
            .press(onClick = onReset)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Locale.US keeps a period separator and ASCII digits whatever the device locale, e.g.
        // 1.46f shows as "1.5x".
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
    // Passed on as a lambda so the detector reads the current zoom state on each event instead of
    // the value seen when the loop started.
    val isZoomedLatest = androidx.compose.runtime.rememberUpdatedState(isZoomed)
    // Changing key cancels the running gesture loop and starts a new one, dropping any touch in
    // progress; callback changes alone never restart it.
    return pointerInput(key) {
        val touchSlop = viewConfiguration.touchSlop
        val longPressTimeout = viewConfiguration.longPressTimeoutMillis
        val maxFlingVelocity = viewConfiguration.maximumFlingVelocity
        // The decay is built from this scope's density, so fling distances follow the screen.
        val decay = splineBasedDecay<Float>(this)
        // Gives the detector a scope for child coroutines that ends with this pointerInput block.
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
