/*
 * Lays out one story page inside the parent's constraints: a 9:16 frame that plays the story, with
 * a retry card or spinner, progress segments, a header and a views pill on top. Playback callbacks
 * write into the caller's delegates (ready, failed, progress, index). Reading those delegates here
 * recomposes the overlays. Pointer input on the frame goes to a remembered drag handler. Finishing
 * a story advances through storyGroupPageNext. The views pill goes in the bar below the frame when
 * that bar is at least 52dp tall, and otherwise floats over the frame's bottom edge.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

/**
 * `topInset` and `bottomInset` are dp amounts passed as Float, so they feed `.dp` padding and,
 * through `toPx`, the pixel height. `heightPx` is already in pixels.
 */
@Composable
internal fun BoxWithConstraintsScope.StoryGroupPageBoxContent(
    story: Story,
    readyDelegate: MutableState<Boolean>,
    failedDelegate: MutableState<Boolean>,
    progressDelegate: MutableFloatState,
    indexDelegate: MutableIntState,
    stories: List<Story>,
    onNextGroup: () -> Unit,
    holdingDelegate: MutableState<Boolean>,
    hideUiDelegate: MutableState<Boolean>,
    scope: CoroutineScope,
    dragY: Animatable<Float, *>,
    heightPx: Float,
    onClose: () -> Unit,
    onPrevGroup: () -> Boolean,
    density: Density,
    bottomInset: Float,
    draggingDelegate: MutableState<Boolean>,
    paused: Boolean,
    mutedDelegate: MutableState<Boolean>,
    viewersOpenDelegate: MutableState<Boolean>,
    menuDelegate: MutableState<Boolean>,
    vm: AppViewModel,
    group: StoryGroup,
    manage: Boolean,
    topInset: Float,
) {
    // ── a vertical 9:16 frame, top-aligned below the top inset; the progress bar and header sit
    //    on the frame's top. Whatever height is left below the frame is the bar for the views pill.
    //    `heightPx` stays the dismiss-gesture target.
    val pageWidth = constraints.maxWidth.toFloat()
    // Usable height in pixels once both insets are taken off the constraint height.
    val pageHeight = constraints.maxHeight.toFloat() - with(density) { (topInset + bottomInset).dp.toPx() }
    // 0.5625 is 9/16, so the width is the smaller of the page width and what the height allows.
    // For example, a 1080×2000 px page gives 2000 × 0.5625 = 1125, which is capped to 1080, so the
    // frame is 1080×1920 and leaves an 80 px bar.
    val contentWidth = min(pageWidth, pageHeight * 0.5625f)
    val contentHeight = contentWidth / 0.5625f
    val contentWidthDp = with(density) { contentWidth.toDp() }
    val contentHeightDp = with(density) { contentHeight.toDp() }
    // Clamped at zero because, when the height is the limit, contentHeight equals pageHeight up to
    // float rounding.
    val barHeightDp = with(density) { (pageHeight - contentHeight).coerceAtLeast(0f).toDp() }

    // The handler is rebuilt only when a listed key changes, and `pointerInput` restarts its
    // gesture block when either `story.id` or the handler instance changes.
    val dragHandler =
        remember(scope, dragY, heightPx, onClose, indexDelegate, onPrevGroup, progressDelegate, stories, onNextGroup) {
            StoryGroupPageDragHandler(scope, dragY, heightPx, holdingDelegate, hideUiDelegate, draggingDelegate, onClose, onPrevGroup, indexDelegate, progressDelegate, stories, onNextGroup)
        }

    Box(
        modifier =
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = topInset.dp)
                .size(contentWidthDp, contentHeightDp)
                .clip(RoundedCornerShape(if (contentWidth < pageWidth - 1f) 14.dp else 10.dp))
                .background(Color(0xFF0E1116))
                .pointerInput(story.id, dragHandler),
    ) {
        // Width and height are passed in pixels, not dp.
        StoryContent(
            story = story,
            width = contentWidth,
            height = contentHeight,
            playing = !paused,
            muted = mutedDelegate.value,
            protectContent = storyProtected(vm, group.chat),
            onReady = {
                readyDelegate.value = true
                failedDelegate.value = false
            },
            onFail = { failedDelegate.value = true },
            onProgress = { p, d ->
                if (d > 0) {
                    // The position is turned into a 0..1 fraction of the duration, so p = 3000
                    // with d = 12000 gives 0.25. The `d > 0` check skips the division while the
                    // duration is unknown or zero.
                    progressDelegate.floatValue = (p.toFloat() / d).coerceIn(0f, 1f)
                }
            },
            onComplete = {
                storyGroupPageNext(stories, onNextGroup, indexDelegate)
            },
        )
        // A failure takes priority over the spinner. `onReady` clears `failed`, so a later
        // successful load removes the card.
        if (failedDelegate.value) {
            // Load failed: tap to retry.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0x99000000))
                        .clickable {
                            // Clearing `failed` hides the card. `ready` is left as it is, so the
                            // spinner appears only if the story never became ready.
                            failedDelegate.value = false
                            StoryRetry.bump(story.id)
                        }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TgIcon(TgIcons.refresh, Color.White, 26.dp)
                T(
                    tr("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647", "Could not load; retry"),
                    tg(14f, FontWeight.Medium, Color.White),
                )
            }
        } else if (!readyDelegate.value) {
            // Keyed on the story id so the spinner's remembered state starts fresh for each story
            // instead of carrying over.
            key(story.id) {
                DelayedSpinner(Modifier.align(Alignment.Center))
            }
        }
        // Progress segments and header; hidden while `hideUi` is set.
        if (!hideUiDelegate.value) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color(0x8C000000), Color.Transparent)))
                        .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 22.dp),
            ) {
                // One segment per story in the group. The current segment fills by the fraction
                // written in `onProgress`.
                ProgressSegments(
                    total = stories.size,
                    current = indexDelegate.intValue,
                    progress = progressDelegate.floatValue,
                )
                // The header is laid out with `L.direction` rather than the inherited layout
                // direction.
                CompositionLocalProvider(
                    LocalLayoutDirection provides L.direction,
                ) {
                    StoryGroupPageContent(
                        group,
                        story,
                        manage,
                        onClose,
                        mutedDelegate,
                        menuDelegate,
                    )
                }
            }
        }
        // Bar below the frame too short: the views pill floats over the frame's bottom.
        if (manage && !hideUiDelegate.value && barHeightDp < 52.dp) {
            ViewsPill(
                story = story,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
            ) { viewersOpenDelegate.value = true }
        }
    }
    // Otherwise the views pill is centred in the bar below the frame.
    if (manage && !hideUiDelegate.value && barHeightDp >= 52.dp) {
        // Sits above the bottom inset and takes exactly the leftover bar height, which centres the
        // pill in that bar.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = bottomInset.dp)
                    .height(barHeightDp)
                    .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            ViewsPill(story = story) { viewersOpenDelegate.value = true }
        }
    }
    // The sheet is drawn outside the frame, and its dismiss callback clears the flag that both
    // pills set.
    if (viewersOpenDelegate.value) {
        ViewersSheet(story) { viewersOpenDelegate.value = false }
    }
}
