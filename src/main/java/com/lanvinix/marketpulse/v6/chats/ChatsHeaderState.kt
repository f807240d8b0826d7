package com.lanvinix.marketpulse.v6.chats

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * مدیریت جمع‌شدن ردیف عنوان (titleH) و سربند اضافه (extraH) هنگام اسکرول.
 *
 * - اسکرول به پایین: اول عنوان و سپس سربند به‌اندازهٔ dy قایم می‌شوند.
 * - اسکرول به بالا: عنوان در pre-scroll و سربند در post-scroll بازمی‌گردد.
 * - پس از fling، هر ردیف با انیمیشن به حالتِ کاملاً باز یا کاملاً بسته می‌رسد؛ تصمیم با جهتِ اخیرِ کاربر
 *   (اگر به آستانه رسیده باشد) یا با نصفِ مسیر است.
 *
 * مقدارِ جابه‌جاشدهٔ هر ردیف به‌عنوان مصرف‌شده برگردانده می‌شود.
 */
@Stable
internal class ChatsHeaderState(private val scope: CoroutineScope) {
    /** ارتفاع عنوان (px). */
    internal var titleH = 0f
    /** ارتفاع سربند اضافه (px). */
    internal var extraH = 0f
    /** آیا فهرست اسکرول‌پذیر است؛ اگر نه و هر دو ردیف باز باشند، جمع‌شدن آغاز نمی‌شود. */
    var canScroll: () -> Boolean = { true }
    /** آستانهٔ مسافتِ یک‌جهته (px)؛ زیرِ آن، هدفِ settle با نصفِ مسیر تعیین می‌شود. */
    internal var dirSlop = 24f

    // جهتِ آخرین اسکرول و مسافتِ پیوستهٔ آن جهت.
    private var lastDir = 0
    private var dirRun = 0f
    private var settleJob: Job? = null

    private val titleHiddenState: MutableFloatState = mutableFloatStateOf(0f)
    private var titleHidden: Float; get() = titleHiddenState.floatValue; set(v) { titleHiddenState.floatValue = v }
    private val titleGoneState: MutableState<Boolean> = mutableStateOf(false)
    private var titleGone: Boolean; get() = titleGoneState.value; set(v) { titleGoneState.value = v }
    private val extraHiddenState: MutableFloatState = mutableFloatStateOf(0f)
    private var extraHidden: Float; get() = extraHiddenState.floatValue; set(v) { extraHiddenState.floatValue = v }
    private val extraGoneState: MutableState<Boolean> = mutableStateOf(false)
    private var extraGone: Boolean; get() = extraGoneState.value; set(v) { extraGoneState.value = v }

    /**
     * While gone, this follows titleH, so the row stays fully hidden if its height changes.
     */
    fun titleHid() = if (titleGone) titleH else titleHidden.coerceIn(0f, titleH)
    fun extraHid() = if (extraGone) extraH else extraHidden.coerceIn(0f, extraH)
    /**
     * Values within half a pixel of titleH count as gone, so an animation that ends slightly short
     * still hides the row fully. The titleH > 0 check keeps a zero-height row from ever counting
     * as gone.
     */
    fun setTitle(v: Float) { val c = v.coerceIn(0f, titleH); titleGone = titleH > 0f && c >= titleH - 0.5f; titleHidden = c }
    fun setExtra(v: Float) { val c = v.coerceIn(0f, extraH); extraGone = extraH > 0f && c >= extraH - 0.5f; extraHidden = c }

    /** دنبال‌کردن جهتِ اسکرول: تا زمانی که جهت عوض نشود، مسافتِ آن جهت جمع می‌شود. */
    private fun track(dy: Float) {
        if (dy == 0f) return
        val d = if (dy > 0f) 1 else -1
        // A change of direction restarts the distance count, so dirRun always covers one
        // direction.
        if (d != lastDir) { lastDir = d; dirRun = 0f }
        dirRun += abs(dy)
    }

    /**
     * هدفِ قطعی: یا بازگردد (کامل) یا بسته (محوِ کامل). اولویت با «جهتِ تازهٔ کاربر» (اگر به‌اندازهٔ کافی حرکت کرده)؛
     * اگر جهت مبهم/سست بود، تصمیم با نصفِ مسیر. مقدارِ صفر یا کامل همان می‌ماند.
     */
    private fun target(v: Float, max: Float): Float {
        // Rows already fully open or fully closed keep their value, which lets settle() return
        // without animating.
        if (v <= 0f || v >= max) return v
        return when {
            // A positive lastDir means the last drag was downward, so the row opens. Below dirSlop
            // the half-way rule decides instead. With max 100, v 70 and dirRun 10, the row closes
            // to 100.
            dirRun >= dirSlop && lastDir != 0 -> if (lastDir > 0) 0f else max // بالا ⇒ بازگردد؛ پایین ⇒ بسته
            v > max / 2f -> max                                                // مبهم/سست ⇒ نیمهٔ بسته → بسته
            else -> 0f                                                         // مبهم/سست ⇒ نیمهٔ باز → بازگردد
        }
    }

    /** هر ردیف را با انیمیشن به هدفِ قطعی‌اش می‌برد. */
    fun settle() {
        val t0 = titleHid(); val e0 = extraHid()
        val t1 = target(t0, titleH); val e1 = target(e0, extraH)
        if (t1 == t0 && e1 == e0) return
        // Cancel the earlier animation so two jobs never write the same row.
        settleJob?.cancel()
        // Both rows animate as children of one job, so a single cancel stops both.
        settleJob = scope.launch {
            launch { animate(t0, t1, animationSpec = tween(200, easing = FastOutSlowInEasing)) { v, _ -> setTitle(v) } }
            launch { animate(e0, e1, animationSpec = tween(200, easing = FastOutSlowInEasing)) { v, _ -> setExtra(v) } }
        }
    }

    /** بازگردانیِ هر دو ردیف با انیمیشن. */
    fun expand() {
        val t0 = titleHid(); val e0 = extraHid()
        if (t0 <= 0f && e0 <= 0f) return
        settleJob?.cancel()
        settleJob = scope.launch {
            launch { animate(t0, 0f, animationSpec = tween(200)) { v, _ -> setTitle(v) } }
            launch { animate(e0, 0f, animationSpec = tween(200)) { v, _ -> setExtra(v) } }
        }
    }

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // اسکرولِ کاربر، settleِ درحال‌انجام را لغو می‌کند.
            if (source == NestedScrollSource.UserInput) settleJob?.cancel()
            val dy = available.y
            track(dy)
            if (dy < 0f) { // جمع‌کردن: اول عنوان، سپس سربند
                val th = titleHid(); val eh = extraHid()
                // Return zero here so the whole scroll passes to the list.
                if (th >= titleH && eh >= extraH) return Offset.Zero            // کاملاً بسته ⇒ مصرف نکن
                if (th <= 0f && eh <= 0f && !canScroll()) return Offset.Zero    // هر دو باز و فهرست اسکرول‌پذیر نیست ⇒ مصرف نکن
                val want = -dy
                // The title takes its share first and the header gets the rest. With titleH 40, th
                // 30, extraH 60, eh 0 and dy -25, the title takes 10 and the header 15.
                val tCons = want.coerceAtMost(titleH - th).coerceAtLeast(0f)
                if (tCons > 0f) setTitle(th + tCons)
                val eCons = (want - tCons).coerceAtMost(extraH - eh).coerceAtLeast(0f)
                if (eCons > 0f) setExtra(eh + eCons)
                return Offset(0f, -(tCons + eCons))
            }
            if (dy > 0f) { // بازکردن: عنوان اینجا؛ سربند در post-scroll
                val th = titleHid()
                // The header is not opened here. It opens in onPostScroll, only after the list has
                // used what it needs.
                if (th > 0f) { val c = dy.coerceAtMost(th); setTitle(th - c); return Offset(0f, c) }
            }
            return Offset.Zero
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // مازادِ کشیدنِ کاربر به بالا ⇒ سربند بازگردد.
            val dy = available.y
            // Only user drags open the header. Fling leftovers are handled by settle() in
            // onPostFling.
            if (dy > 0f && source == NestedScrollSource.UserInput) {
                val eh = extraHid()
                if (eh > 0f) { val c = dy.coerceAtMost(eh); setExtra(eh - c); return Offset(0f, c) }
            }
            return Offset.Zero
        }

        // No velocity is consumed here; this only starts the snap.
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity { settle(); return Velocity.Zero }
    }
}
