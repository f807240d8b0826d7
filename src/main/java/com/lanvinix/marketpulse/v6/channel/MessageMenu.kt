/*
 * Shows a context menu for a message bubble. msgBubble and msgGestures store the bubble and row
 * layout coordinates in a MsgTarget. The gesture loop reports a tap or long press, with the touch
 * point in window coordinates, to a callback. openMsgMenu turns the bubble's rectangle into a
 * MsgMenuSpec for MsgUi, and MessageMenuLayer draws whatever menu or sheet MsgUi holds.
 * MenuOverlay dims the screen except for a rounded cutout over the bubble, places the menu near
 * the bubble, and runs its entry and exit animations from one Animatable.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.safeTopInset
import com.lanvinix.marketpulse.v6.tg

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * Used both for laying out rows and for computing the menu height, so the two stay in step: 3
 * items give 3 × 48 + 2 × 6 = 156dp.
 */
private val ROW_H = 48.dp
private val MENU_W = 232.dp
/**
 * Serves as the menu's vertical padding and as the gap between the bubble and the menu.
 */
private val MENU_PAD = 6.dp

/** CompositionLocal برای میزبانِ منوی پیام؛ پیش‌فرض false. */
val LocalMsgMenuHost = staticCompositionLocalOf { false }

/**
 * Remembering keeps the same MsgTarget across recompositions, so pointerInput(t) stays keyed to
 * one object and its gesture loop is not restarted.
 */
@Composable
fun rememberMsgTarget(): MsgTarget = remember { MsgTarget() }

/**
 * Runs on every layout pass, so the stored coordinates follow the bubble as it scrolls.
 */
fun Modifier.msgBubble(t: MsgTarget): Modifier = onGloballyPositioned { t.bubble = it }

/**
 * ژست‌های پیام: ضربهٔ کوتاه = onOpenMenu (فقط اگر هیچ child آن را مصرف نکرده باشد)؛
 * لمسِ طولانی = هاپتیک + همان onOpenMenu.
 */
@Composable
fun Modifier.msgGestures(
    t: MsgTarget,
    enabled: Boolean = true,
    onOpenMenu: (Offset?) -> Unit,
): Modifier {
    // When disabled, neither row coordinates nor gestures are recorded.
    if (!enabled) return this
    val haptic = LocalHapticFeedback.current
    // pointerInput restarts only when t changes, so the running gesture loop reads the latest
    // onOpenMenu through this state.
    val cb by rememberUpdatedState(onOpenMenu)
    // The row coordinates recorded here let the loop convert the down position into window
    // coordinates.
    return onGloballyPositioned { t.row = it }
        .pointerInput(t) {
            awaitEachGesture {
                // Listens in the Initial pass without consuming, so the down is seen even when a
                // child handles it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val slop = viewConfiguration.touchSlop
                // اگر child (لینک/دکمه) نخستین رویداد را مصرف کرده باشد، ضربهٔ کوتاه حساب نمی‌شود.
                val first = awaitPointerEvent(PointerEventPass.Main)
                val childClaimed = first.changes.firstOrNull { it.id == down.id }?.isConsumed == true
                // Null when the row was never positioned or is detached, so the menu then falls
                // back to the bubble centre.
                val anchor = t.row?.takeIf { it.isAttached }?.localToWindow(down.position)

                var upClick = false
                // Returns true if the loop ends before the long-press timeout, or null if the
                // finger stays down and still past it.
                val lifted = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Main)
                        // A vanished pointer ends the wait as neither a tap nor a long press.
                        val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                        // A tap counts only when no child consumed either the down or the up.
                        if (ch.changedToUpIgnoreConsumed()) { upClick = !childClaimed && !ch.isConsumed; break }
                        // Movement past touch slop, or consumption by a scrolling parent, ends the
                        // gesture with upClick still false, so nothing opens.
                        if (ch.isConsumed || (ch.position - down.position).getDistance() > slop) break
                    }
                    true
                }
                // A non-null result means the gesture ended early, so the long-press branch below
                // is skipped.
                if (lifted != null) {
                    if (upClick) cb(anchor) // short‑tap فقط وقتی هیچ child مصرف نکرده
                    return@awaitEachGesture
                }

                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                cb(anchor)
                // After the menu opens, every event is consumed in the Initial pass until all
                // pointers lift, so children never see the release as a click.
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    ev.changes.forEach { it.consume() }
                    if (ev.changes.none { it.pressed }) break
                }
            }
        }
}

/** منو را کنارِ حبابِ t باز می‌کند؛ اگر حباب هنوز جایی نگرفته باشد کاری نمی‌کند. */
fun openMsgMenu(
    t: MsgTarget,
    touch: Offset?,
    radiusPx: Float,
    items: List<MsgMenuItem>,
) {
    // bubbleRect() returning null makes the call a no-op.
    val rect = t.bubbleRect() ?: return
    MsgUi.openMenu(MsgMenuSpec(rect, touch, radiusPx, items))
}

@Composable
fun MessageMenuLayer() {
    // key(menu) gives each new spec fresh state, so a replaced menu restarts its animation and
    // closing flag.
    MsgUi.menu?.let { menu -> key(menu) { MenuOverlay(menu) } }
    MsgUi.sheet?.let { s -> key(s) { MsgSheetHost(s) } }
}

@Composable
private fun MenuOverlay(spec: MsgMenuSpec) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Runs from 0 to 1 and drives the dim alpha, the menu alpha and the scale.
    val show = remember { Animatable(0f) }
    val closing = remember { mutableStateOf(false) }
    // The closing flag makes repeated calls harmless. After the 110ms fade, the menu is closed
    // only if MsgUi still holds this exact spec, so a newer menu opened meanwhile stays open.
    val dismiss = { if (!closing.value) { closing.value = true; scope.launch { show.animateTo(0f, tween(110)); if (MsgUi.menu === spec) MsgUi.closeMenu() } } }
    LaunchedEffect(Unit) { show.animateTo(1f, tween(170, easing = FastOutSlowInEasing)) }
    BackHandler(onBack = dismiss)

    val topInset = safeTopInset()
    val bottomInsetDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Spec coordinates are window-based, and this origin converts them when the overlay does not
    // start at the window's top-left.
    var originInWindow by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        Modifier.fillMaxSize().onGloballyPositioned { originInWindow = it.positionInWindow() },
    ) {
        val scrW = constraints.maxWidth.toFloat()
        val scrH = constraints.maxHeight.toFloat()
        // Translating by the overlay origin puts the bubble rectangle and touch point in the
        // overlay's own coordinates.
        val bub = spec.bubble.translate(-originInWindow)
        val touch = spec.touch?.let { it - originInWindow }

        fun Dp.p() = with(density) { toPx() }
        val gap = 10.dp.p(); val edge = MENU_PAD.p()
        val menuW = MENU_W.p(); val rowH = ROW_H.p(); val padPad = MENU_PAD.p()
        val safeTop = topInset.p()
        val safeBottom = bottomInsetDp.p()
        // Narrow screens shrink the menu: with scrW 480px, menuW 464px and gap 20px, w = min(464,
        // 440) = 440px.
        val w = minOf(menuW, scrW - 2 * gap)
        val h = spec.items.size * rowH + padPad * 2

        val yMin = safeTop + gap
        val yMax = scrH - safeBottom - gap
        // Below is preferred, and above is tried only if below doesn't fit. Otherwise the menu is
        // centred on the touch (or bubble centre) and clamped, with maxOf keeping coerceIn valid
        // when h exceeds the space. For example, yMin 100, h 400 and touch y 300 give 100 after
        // clamping.
        val below = bub.bottom + edge + h <= yMax
        val above = !below && bub.top - edge - h >= yMin
        val y = when {
            below -> bub.bottom + edge
            above -> bub.top - edge - h
            else -> ((touch?.y ?: bub.center.y) - h / 2f).coerceIn(yMin, maxOf(yMax - h, yMin))
        }
        // Bubbles on the right half get a menu aligned to their right edge, and others get one
        // aligned to their left edge.
        val rightSide = bub.center.x >= scrW / 2f
        val x = (if (rightSide) bub.right - w else bub.left).coerceIn(gap, maxOf(scrW - w - gap, gap))
        // The menu scales from the edge facing the bubble, or from its middle when centred on the
        // touch.
        val originY = if (below) 0f else if (above) 1f else 0.5f

        // dim 0.34 با بریدگیِ گرد به اندازهٔ حباب
        Canvas(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { dismiss() } }) {
            // EvenOdd filling of the full rectangle plus the bubble's rounded rectangle leaves the
            // bubble undimmed.
            val dim = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                addRoundRect(RoundRect(bub, CornerRadius(spec.radiusPx)))
            }
            // The alpha reaches 0.34 at full show and fades with the exit animation.
            drawPath(dim, Color.Black.copy(alpha = show.value * 0.34f))
        }

        // The empty detectTapGestures below gives the whole menu, padding included, a pointer
        // handler, so taps on it don't reach the dim Canvas and dismiss it.
        Column(
            Modifier
                .align(AbsoluteAlignment.TopLeft)
                .absoluteOffset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .width(with(density) { w.toDp() })
                .graphicsLayer {
                    alpha = show.value
                    // The scale grows from 0.84 to 1.0; for example, show 0.5 gives 0.92.
                    val s = show.value * 0.16f + 0.84f
                    scaleX = s; scaleY = s
                    transformOrigin = TransformOrigin(if (rightSide) 1f else 0f, originY)
                }
                .shadow(
                    12.dp,
                    RoundedCornerShape(16.dp),
                    ambientColor = Color(0x33000000),
                    spotColor = Color(0x33000000),
                )
                .clip(RoundedCornerShape(16.dp))
                .background(Pal.sheet)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(vertical = MENU_PAD),
        ) {
            spec.items.forEach { item ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(ROW_H)
                        .press {
                            // This guard stops a second tap during the exit animation from running
                            // another action. dismiss runs first, so the action runs while the
                            // menu fades.
                            if (!closing.value) {
                                dismiss(); item.action()
                            }
                        }
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dangerous items use red for both the icon and the label.
                    val c = if (item.danger) Pal.red else TgC.icon
                    Box(
                        Modifier
                            .size(24.dp)
                            .then(
                                if (item.slash) {
                                    // خطِ مورب روی آیکون
                                    Modifier.drawWithContent {
                                        // The icon is drawn first, then a diagonal from 12% to 88%
                                        // of the box. Its stroke is 9% of the width, about 2.16dp
                                        // on the 24dp box.
                                        drawContent()
                                        drawLine(
                                            c,
                                            Offset(size.width * 0.12f, size.height * 0.12f),
                                            Offset(size.width * 0.88f, size.height * 0.88f),
                                            strokeWidth = size.width * 0.09f,
                                            cap = StrokeCap.Round,
                                        )
                                    }
                                } else {
                                    Modifier
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) { TgIcon(item.icon, c, 22.dp) }
                    HSpace(18.dp)
                    // weight(1f) gives the label the remaining row width, and a single line ending
                    // in an ellipsis keeps long labels from growing the row past ROW_H.
                    T(
                        item.label,
                        tg(15.5f, color = if (item.danger) Pal.red else TgC.text),
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
