/*
 * Draws a bottom sheet of account badges over a dimmed scrim, with the scrim's fade and the
 * sheet's slide both driven by the one caller-owned `shown` animation value, which runs from 0 to
 * 1. Taps on the scrim run `close` through a tap handler, while taps on the sheet are caught by a
 * handler that does nothing. Choosing an entry in the badge list only writes into `selected`. The
 * caller owns that state and supplies `current` and the list.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tr

@Composable
fun BadgesSheetContent(
    shown: Animatable<Float, AnimationVector1D>,
    close: () -> Unit,
    maxHeight: Dp,
    current: AccountEdit.Badge,
    badges: List<AccountEdit.Badge>,
    selected: MutableState<String>
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        val blockTap = remember { BadgesTapNoop }
        // Keyed on close, so a new close lambda from the caller builds a new handler instead of
        // leaving the scrim with the old one.
        val closeTap = remember(close) { BadgesTapClose(close) }
        // Consumes taps on the sheet so they do not reach the scrim behind it
        val swallow = Modifier.pointerInput(Unit, blockTap)

        // The scrim's alpha follows shown, so it is half opaque at 0.5 and fully transparent at 0.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = shown.value }
                .background(Pal.scrim)
                .pointerInput(Unit, closeTap)
        )

        // The sheet is pushed down by (1 − shown) times its own height. For a 400 px sheet with
        // shown at 0.25 it sits 300 px low, and at 1 it rests in place. The swallow modifier
        // catches taps anywhere on the sheet, so they never reach the scrim's close handler.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .graphicsLayer { translationY = (1f - shown.value) * size.height }
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(TgC.bg)
                .then(swallow)
                .navigationBarsPadding()
                .padding(top = 10.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier.size(38.dp, 4.dp).clip(RoundedCornerShape(2.dp))
                    .background(Pal.grip)
            )
            // weight with fill = false lets this scrolling part shrink when its content is taller
            // than maxHeight allows, which keeps the grip bar and button visible, and it does not
            // stretch the part when the content is short.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Crossfade(current, animationSpec = tween(180), label = "badge-detail") {
                }
                // With zero or one badge the list is left out. A pick only sets selected.value and
                // leaves `current` to the caller.
                if (badges.size > 1) BadgeList(badges, current.kind) { selected.value = it }
            }
            VSpace(22.dp)
            // Dismisses through the same close callback as a tap on the scrim.
            PrimaryButton(
                tr("متوجه شدم", "Got it"),
                close,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            )
        }
    }
}
