/*
 * Stacks full-screen route layers over a base layer so that each layer can be dismissed by a
 * system back press or by a horizontal drag. NavHost draws the base and one RouteLayer per entry
 * in nav.stack, and keys saved state by "base" or by the route key. The top RouteLayer publishes
 * its offset animation as nav.topAnim. The base and the layer just below read it to slide and
 * undim in step. Every dismissal animates the offset to 1 and then removes the route from
 * nav.stack by key.
 */
package com.lanvinix.marketpulse.v6

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.abs
import kotlinx.coroutines.launch

/* ───────────────────────────── ناوبری ───────────────────────────── */

val LocalNav = staticCompositionLocalOf<NavState> { error("NavState not provided") }
/**
 * Defaults to null, so content outside any RouteLayer sees no route key.
 */
val LocalRouteKey = staticCompositionLocalOf<String?> { null }

/**
 * Shared by every tween in this file: the back pop, the drag commit and the drag snap-back.
 */
private val TgEase = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

@Composable
fun NavHost(
    nav: NavState,
    base: @Composable () -> Unit,
    screen: @Composable (Route) -> Unit
) {
    val holder = rememberSaveableStateHolder()
    val scope = rememberCoroutineScope()
    // Width is clamped to at least 1 px because drag moves are divided by it in RouteLayer.
    val w = remember { mutableFloatStateOf(1f) }
    val depth = nav.stack.size
    Box(Modifier.fillMaxSize().onSizeChanged { w.floatValue = it.width.toFloat().coerceAtLeast(1f) }) {
        // ^ لایهٔ پایه: با پیشرفت کنار رفتن لایهٔ بالا جابه‌جا و تیره می‌شود
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                when {
                    // ^ پارالکس لایهٔ پایه نسبت به آفست لایهٔ بالا
                    depth == 1 -> translationX = -(1f - (nav.topAnim?.value ?: 0f)) * 0.22f * w.floatValue
                    // Deeper stacks keep the base fully shifted, because only the layer directly
                    // below follows the top.
                    depth > 1 -> translationX = -0.22f * w.floatValue
                }
            }.drawWithContent {
                drawContent()
                // ^ سایهٔ تیرهٔ ۱۰٪ که با کنار رفتن لایهٔ بالا کم می‌شود
                if (depth >= 1) {
                    // At depth above 1 shown is 0, so the base stays at full 10% dim.
                    val shown = if (depth == 1) nav.topAnim?.value ?: 0f else 0f
                    drawRect(Color.Black.copy(alpha = (1f - shown) * 0.10f))
                }
            },
            contentAlignment = Alignment.TopStart
        ) {
            holder.SaveableStateProvider("base") { base() }
        }
        // ^ برگ‌های پشته روی هم؛ هر RouteLayer آفست خودش را دارد
        nav.stack.forEachIndexed { i, r ->
            key(r.key) {
                // Only the last entry gets the drag and the shadow, and only the second-to-last
                // tracks it with parallax.
                RouteLayer(nav, r, isTop = i == nav.stack.lastIndex,
                    isBelow = i == nav.stack.lastIndex - 1, endSign = 1f, width = w.floatValue) {
                    holder.SaveableStateProvider(r.key) { screen(r) }
                }
            }
        }
    }
    // Back press is handed to NavState only while at least one route is stacked; with an empty
    // stack the system handles it.
    BackHandler(enabled = nav.stack.isNotEmpty()) { nav.popAnimated(scope) }
}

@Composable
private fun RouteLayer(
    nav: NavState,
    route: Route,
    isTop: Boolean,
    isBelow: Boolean,
    endSign: Float,
    width: Float,
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    val off = remember { Animatable(0f) } // ^ ۰=وسط، ۱=خارج‌شده
    // ^ هماهنگی با لایهٔ زیر: برای لایهٔ بالا همان off، گرنه ۰ (سکون)
    if (isTop) DisposableEffect(off) { nav.topAnim = off; onDispose { if (nav.topAnim === off) nav.topAnim = null } }
    // ^ ثبت popper برای بک این لایه
    DisposableEffect(route.key) {
        nav.registerPopper(route.key) {
            // The slide-out finishes before the route is removed; every stack entry with this key
            // is removed.
            off.animateTo(1f, tween(200, easing = TgEase))
            nav.stack.removeAll { it.key == route.key }
        }
        onDispose { nav.unregisterPopper(route.key) }
    }

    Box(
        Modifier.fillMaxSize().graphicsLayer {
            when {
                isBelow ->
                    // ^ برگ زیرین همراه لایهٔ بالا با پارالکس جابه‌جا می‌شود
                    translationX = -endSign * (1f - (nav.topAnim?.value ?: 0f)) * 0.22f * width
                else -> translationX = endSign * off.value * width
            }
            // The shadow is drawn only on the top layer, and the clip keeps it and the content
            // inside the layer bounds.
            shadowElevation = if (isTop) 18f else 0f
            clip = true
        }.drawWithContent {
            drawContent()
            if (isBelow) { // ^ سایهٔ تیرهٔ ۱۰٪ زیر لایهٔ بالا
                val shown = nav.topAnim?.value ?: 0f
                drawRect(Color.Black.copy(alpha = (1f - shown) * 0.10f))
            }
        }.background(TgC.bg)
            .then(if (isTop) Modifier.pointerInput(endSign, width) {
                // ^ فقط برگ بالا drag دارد
                awaitEachGesture {
                    // ^ اگر مولفهٔ عمودی بزرگ‌تر شد دست می‌کشیم تا لیست ژست را ببرد
                    val firstDown = awaitFirstDown(requireUnconsumed = false)
                    val slop = viewConfiguration.touchSlop; var horizontal = false
                    val vt = VelocityTracker(); vt.addPosition(firstDown.uptimeMillis, firstDown.position)
                    var totalX = 0f; var totalY = 0f
                    while (true) {
                        val ev = awaitPointerEvent()
                        val ch = ev.changes.firstOrNull { it.id == firstDown.id }
                        if (ch == null || !ch.pressed) break
                        // Before the drag locks horizontal, a change that a child has consumed
                        // (such as a scrolling list) ends tracking.
                        if (!horizontal && ch.isConsumed) break
                        val d = ch.positionChange()
                        vt.addPosition(ch.uptimeMillis, ch.position)
                        if (!horizontal) {
                            totalX += d.x; totalY += d.y
                            if (abs(totalY) > slop && abs(totalY) > abs(totalX)) break // ^ ژستِ لیست
                            if (abs(totalX) > slop) {
                                // The drag locks only toward endSign and when clearly sideways;
                                // e.g. totalX=20 and totalY=10 locks, since 20 > 16, while
                                // totalX=20 and totalY=15 breaks.
                                if (endSign * totalX > 0f && abs(totalX) > abs(totalY) * 1.6f) horizontal = true
                                else break
                            }
                        }
                        if (horizontal) {
                            ch.consume()
                            // The move is a fraction of the width, so dragging half the width adds
                            // 0.5 to off; snapTo is clamped to 0..1.
                            val move = d.x * endSign / width
                            val next = (off.value + move).coerceIn(0f, 1f)
                            scope.launch { off.snapTo(next) }
                        }
                    }
                    if (horizontal) {
                        val vel = vt.calculateVelocity().x * endSign // ^ >0 = به سمت لبِ بازگشت
                        // The drag commits if the layer has moved past a third of the width or is
                        // flung faster than 900 px/s toward the exit edge; otherwise it springs
                        // back in 200 ms.
                        if (off.value > 0.33f || vel > 900f) {
                            scope.launch {
                                val remaining = (1f - off.value)
                                // ^ هرچه مسیر باقی‌مانده کوتاه‌تر، انیمیشن کوتاه‌تر (حداقل ۸۰ میلی‌ثانیه)
                                val dur = (remaining * 260).toInt().coerceAtLeast(80)
                                off.animateTo(1f, tween(dur, easing = TgEase)); nav.stack.removeAll { it.key == route.key }
                            }
                        } else scope.launch { off.animateTo(0f, tween(200, easing = TgEase)) }
                    }
                }
            } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // Screens inside a layer can read their own route key through this local.
        CompositionLocalProvider(LocalRouteKey provides route.key) { content() }
    }
}
