/*
 * Shows a full-screen modal popup, but only while the user is logged in and the view model holds a
 * popup. PopupHost filters the popup's blocks against a clock that ticks only when a Countdown
 * block is present. It then lays out either the title/body prose or each visible block, spaced by
 * gapBefore and rendered through BlockView, inside a scroll area capped at 460dp. A bouncing
 * scroll hint covers the bottom of that area while content remains below. vm.dismissPopup closes
 * the popup from the back button or from the bottom confirm button, which is drawn only when no
 * body button is known and dismissing.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.net.isDecorative
import com.lanvinix.marketpulse.net.visibleBlocks
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.screens.blocks.ButtonBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.CountdownBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.HeadingBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.ImageBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.KeyValueBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.ParagraphBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.SignalBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.SpacerBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.BulletsBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.DividerBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.UnknownBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.VideoBlockView
import com.lanvinix.marketpulse.ui.screens.blocks.WebBlockView
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.safeTopPadding

import kotlinx.coroutines.delay

/** پاپ‌آپِ سامانه‌ای: بلاک‌های پاپ‌آپ یا متنِ ساده (title+body) را در یک کارتِ مودال نشان می‌دهد. */
@Composable
fun PopupHost(vm: AppViewModel) {
    // فقط پس از ورود، و فقط وقتی پاپ‌آپی هست.
    if (!vm.loggedIn) return
    // The clock, the block filter and the caption flag below are all keyed on p.id, so a new popup
    // starts with fresh values.
    val p = vm.popup ?: return
    val accent = LocalAccent.current

    // یک «حالا»ی تیک‌زن برای شمارش‌معکوس‌ها؛ فقط وقتی بلاکِ Countdown هست هر ثانیه به‌روز می‌شود.
    val now = remember(p.id) { mutableLongStateOf(System.currentTimeMillis()) }
    // `== true` turns a null block list into false, so a popup with no blocks never starts the
    // ticker.
    val hasCountdown = p.blocks?.any { it is PopupBlock.Countdown } == true
    LaunchedEffect(p.id, hasCountdown) {
        // Without a countdown, nowMs stays at the time the popup was first composed, and
        // time-based filtering in visibleBlocks is not re-evaluated.
        if (!hasCountdown) return@LaunchedEffect
        // Leaving composition or changing either key cancels this loop. Each write recomposes
        // PopupHost, which re-runs visibleBlocks with the new time.
        while (true) { delay(1_000); now.longValue = System.currentTimeMillis() }
    }
    // Reading longValue here subscribes PopupHost to every tick.
    val nowMs = now.longValue
    // بلاک‌های شرطی روی دستگاه و با همین «حالا» فیلتر می‌شوند.
    val shown = remember(p.blocks, nowMs) { visibleBlocks(p.blocks, nowMs) }
    // اگر هیچ بلاکِ غیرتزئینی نیست، قالبِ قدیمی (title+body) نشان داده می‌شود.
    val hasCustomContent = shown.any { !it.isDecorative() }
    // اگر دکمه‌ای در بدنه پاپ‌آپ را می‌بندد، دکمهٔ «متوجه شدم» پایینی حذف می‌شود.
    val hasDismissButton = shown.any { it is PopupBlock.Button && it.action.known && it.action.dismisses }
    BackHandler { vm.dismissPopup() } // بک پاپ‌آپِ مودال را هم می‌بندد.
    // راهنمای اسکرول تا رسیدن به انتها می‌ماند؛ عنوانش با اوّلین اسکرول یا پس از ۵ ثانیه محو می‌شود.
    val scroll = rememberScrollState()
    // ScrollState reports Int.MAX_VALUE as maxValue before its first measurement, so that case is
    // excluded. The 4px slack counts "almost at the bottom" as the end: with maxValue 300 and
    // value 297, the hint hides.
    val hintVisible = remember(scroll) {
        derivedStateOf { scroll.maxValue > 0 && scroll.maxValue != Int.MAX_VALUE && scroll.value < scroll.maxValue - 4 }
    }
    // derivedStateOf causes recomposition only when the boolean flips, not on every scrolled
    // pixel.
    val userScrolled = remember(scroll) { derivedStateOf { scroll.value > 0 } }
    val hintCaptionGone = remember(p.id) { androidx.compose.runtime.mutableStateOf(false) }
    // The effect relaunches when either flag changes. If the user scrolls during the 5-second
    // delay, the pending run is cancelled and the new run hides the caption at once.
    LaunchedEffect(p.id, hintVisible.value, userScrolled.value) {
        // Once hidden, the caption stays hidden for this popup even if the hint reappears.
        if (hintCaptionGone.value) return@LaunchedEffect
        if (userScrolled.value) hintCaptionGone.value = true
        else if (hintVisible.value) { delay(5_000); hintCaptionGone.value = true }
    }

    // اسکریمِ تمام‌پرده با کارتِ وسط‌چین؛ ضربه روی اسکریم یا کارت مصرف می‌شود و کاری نمی‌کند.
    Box(Modifier.fillMaxSize().background(Pal.scrim).tap { }, contentAlignment = Alignment.Center) {
        // Both paddings come before the clip, which keeps the card clear of the system bars. The
        // padding after the border is the card's inner padding.
        Column(
            Modifier.safeTopPadding().navigationBarsPadding().padding(24.dp).fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(Pal.sheet)
                .border(1.dp, Pal.border, RoundedCornerShape(20.dp)).tap { }.padding(20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // weight(fill = false) lets this area shrink on short screens, so the confirm button
            // stays visible, without stretching short content.
            Box(Modifier.fillMaxWidth().weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
              Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(scroll)) {
                if (!hasCustomContent) {
                    // The prose layout ignores the blocks entirely, including any decorative ones
                    // in shown.
                    ProsePopupBody(p.title, p.body) // قالبِ قدیمی
                } else {
                    // Spacing goes only between blocks. For example, Heading then Button puts 10dp
                    // before the button, and a Spacer block adds 0dp because it supplies its own
                    // height.
                    shown.forEachIndexed { i, b ->
                        if (i > 0) Spacer(Modifier.height(gapBefore(b)))
                        // Countdown views get the same nowMs that was used for filtering, so
                        // display and visibility stay in step.
                        BlockView(vm, b, nowMs)
                    }
                }
              }
              // Declared after the scroll column, so it draws on top of the content's bottom edge.
              Box(Modifier.align(Alignment.BottomCenter)) {
                ScrollDownHint(hintVisible.value, !hintCaptionGone.value)
              }
            }

            // A button counts only when its action is both known and dismissing, so an unknown
            // action never removes the only way to close the popup.
            if (!hasDismissButton) { // «متوجه شدم» فقط وقتی که دکمهٔ بستن در بدنه نباشد.
                Spacer(Modifier.height(18.dp))
                // The 46dp button takes its fill from the current LocalAccent.
                Box(
                    Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).background(accent)
                        .tap { vm.dismissPopup() },
                    contentAlignment = Alignment.Center,
                ) { T("متوجه شدم", vz(13.0, FontWeight.ExtraBold, color = Pal.ink), maxLines = 1) }
            }
        }
    }
}

/** راهنمای «پایین بکشید» با گرادیانِ ملایم. `showCaption` = عنوانِ راهنما هنوز لازم است؛ فلش همیشه می‌ماند. */
@Composable
private fun ScrollDownHint(visible: Boolean, showCaption: Boolean) {
    // محو شدنِ نرم به‌جای if/else.
    val alpha by androidx.compose.animation.core.animateFloatAsState(
        if (visible) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(if (visible) 220 else 180),
        label = "scroll-hint-alpha",
    )
    // Once fully faded, the hint leaves composition, which also stops the infinite transition
    // below.
    if (alpha <= 0.01f) return
    // The arrow bobs between 0 and 6dp, taking 760ms each way.
    val dy by androidx.compose.animation.core.rememberInfiniteTransition(label = "scroll-hint").animateFloat(
        initialValue = 0f,
        targetValue = 6f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(760, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse,
        ),
        label = "scroll-hint-dy",
    )
    // The gradient runs from transparent to the card colour, so content fades out under the hint.
    // Bottom arrangement keeps the arrow at the base whether the height is 80dp or 58dp.
    Column(
        Modifier.fillMaxWidth()
            .alpha(alpha)
            .height(if (showCaption) 80.dp else 58.dp)
            .background(androidx.compose.ui.graphics.Brush.verticalGradient(listOf(androidx.compose.ui.graphics.Color.Transparent, Pal.sheet))),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The caption fades in over 260ms and out over 400ms, independent of the hint's overall
        // alpha.
        androidx.compose.animation.AnimatedVisibility(
            visible = showCaption,
            enter = androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(260)),
            exit = androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(400)),
        ) { PopupHostContent() }
        Spacer(Modifier.height(5.dp))
        // offset moves the arrow without changing layout, so the bounce never shifts the caption
        // or the spacers.
        Box(
            Modifier.offset(y = dy.dp).size(26.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Pal.circle),
            contentAlignment = Alignment.Center,
        ) {
            // شِورون با ۹۰° چرخش به سمتِ پایین؛ رنگِ خنثی
            Icon(Ic.chevron, Modifier.rotate(-90f), 15.dp, Pal.body)
        }
        // The 8dp bottom gap exceeds the 6dp bounce, so the moving arrow stays inside the hint's
        // box.
        Spacer(Modifier.height(8.dp))
    }
}

/** فاصلهٔ خودکار پیش از هر بلاک.
 *  spacer خودش ارتفاع است؛ دکمه ۱۰dp و بقیه ۱۲dp فاصله دارند.
 */
fun gapBefore(b: PopupBlock): Dp = when (b) {
    is PopupBlock.Spacer -> 0.dp
    is PopupBlock.Divider -> 12.dp
    is PopupBlock.Button -> 10.dp
    else -> 12.dp
}

/**
 * Maps each block type to its view. Only Signal, Video, Button and Tile receive the view model,
 * and only Countdown receives the time.
 */
@Composable
fun BlockView(vm: AppViewModel, b: PopupBlock, now: Long) {
    when (b) {
        is PopupBlock.Heading -> HeadingBlockView(b)
        is PopupBlock.Paragraph -> ParagraphBlockView(b)
        is PopupBlock.KeyValue -> KeyValueBlockView(b)
        is PopupBlock.Signal -> SignalBlockView(vm, b)
        is PopupBlock.Image -> ImageBlockView(b)
        is PopupBlock.Video -> VideoBlockView(vm, b)
        is PopupBlock.Button -> ButtonBlockView(vm, b)
        is PopupBlock.Bullets -> BulletsBlockView(b)
        is PopupBlock.Divider -> DividerBlockView()
        is PopupBlock.Spacer -> SpacerBlockView(b)
        is PopupBlock.Countdown -> CountdownBlockView(b, now)
        is PopupBlock.Web -> WebBlockView(b)
        is PopupBlock.Tile -> TileBlockView(vm, b)
        // بلاکِ ناشناخته کلّ پاپ‌آپ را نمی‌شکند.
        is PopupBlock.Unknown -> UnknownBlockView(b)
    }
}
