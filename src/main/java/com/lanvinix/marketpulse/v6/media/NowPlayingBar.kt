/*
 * Draws a collapsible bar for the current voice message, using the view model and info that
 * VoiceBarState holds, and tells lists how much top space the bar needs. NowPlayingBar animates
 * the bar in and out and passes the info to BarBody. BarBody reads play, buffering, position and
 * speed state from the view model and sends taps to its media calls. barHeight measures one title
 * line and one subtitle line, so the drawn bar and the offsets from nowPlayingListTop and
 * nowPlayingSpace agree. barCaption turns message text and its entities into a one-line caption.
 */
package com.lanvinix.marketpulse.v6.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider

import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.EntityType
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.channel.ChatFocus
import com.lanvinix.marketpulse.v6.glass
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.HSpace

/**
 * Fixed text measured in both styles, so the bar height does not depend on the title actually
 * shown.
 */
private const val MEASURE_SAMPLE = "\u0648\u06cc\u0633 VIP 1405 \u2592"
/**
 * BAR_H is the lowest bar height; BAR_GAP is the default space above the bar and is also added to
 * the list offset.
 */
private val BAR_H = 48.dp
private val BAR_GAP = 8.dp

/**
 * Used both for measuring and for drawing, so the measured line heights match the rendered text.
 */
internal fun titleStyle(): TextStyle = L.content(tg(14.5f, FontWeight.Bold, TgC.text, 18f))

internal fun subtitleStyle(): TextStyle = L.content(tg(12.5f, color = TgC.text2, lineHeight = 16f))

// Height of one title line plus one subtitle line, at least BAR_H.
@Composable
private fun barHeight(): Dp {
    // The argument is the measurer's cache size.
    val measurer = rememberTextMeasurer(4)
    val ts = titleStyle()
    val ss = subtitleStyle()
    val density = LocalDensity.current
    // Measured again only when the measurer, a style or the density (which carries font scale)
    // changes. Example: a 25 px title line plus a 22 px subtitle line at density 2 gives 47 px,
    // which is 23.5 dp, so barHeight returns 48 dp.
    val natural = remember(measurer, ts, ss, density) {
        measurer.measure(MEASURE_SAMPLE, ts, maxLines = 1).size.height +
            measurer.measure(MEASURE_SAMPLE, ss, maxLines = 1).size.height
    }
    return maxOf(BAR_H, with(density) { natural.toDp() })
}

@Composable
private fun barShown(): Boolean {
    // Switches as soon as info changes, so list padding jumps right away while the bar itself is
    // still animating.
    return VoiceBarState.info != null
}

// Voice player bar with [top] and [bottom] padding. Keeps showing the last info
// while it animates out.
@Composable
fun NowPlayingBar(
    modifier: Modifier = Modifier,
    top: Dp = BAR_GAP,
    bottom: Dp = 0.dp,
) {
    // With no view model set, nothing is composed at all, not even an exit animation.
    val vm = VoiceBarState.vm ?: return
    val info = VoiceBarState.info
    // A remembered one-slot holder; writing to it does not trigger recomposition, and it keeps the
    // last non-null info so the exit animation still has content to draw.
    val cached = remember { arrayOfNulls<VoiceBarState.Info>(1) }
    info?.let { cached[0] = it }
    val shown = info ?: cached[0]
    // Starts in the current state, so a bar already present at first composition appears without
    // an enter animation; the next line drives later enter and exit.
    val vis = remember { MutableTransitionState(info != null) }
    vis.targetState = info != null
    AnimatedVisibility(
        visibleState = vis,
        modifier = modifier,
        enter = expandVertically(tween(220), expandFrom = Alignment.Top) + fadeIn(tween(220)),
        exit = shrinkVertically(tween(200), shrinkTowards = Alignment.Top) + fadeOut(tween(160)),
    ) {
        // shown is null only if info has never been non-null since this composable entered.
        shown ?: return@AnimatedVisibility
        Box(Modifier.padding(top = top, bottom = bottom), contentAlignment = Alignment.TopStart) {
            BarBody(vm, shown)
        }
    }
}

// Top padding for a list under the bar. When it changes, the list is scrolled by the
// same amount so the visible items stay in place.
@Composable
fun nowPlayingListTop(listState: LazyListState): Dp {
    // Same formula as nowPlayingSpace, so both callers reserve the same space.
    val top = if (barShown()) barHeight() + BAR_GAP else 0.dp
    val density = LocalDensity.current
    val topPx = with(density) { top.roundToPx() }
    // Int.MIN_VALUE marks that no value has been applied yet.
    val prevHolder = remember(listState) { intArrayOf(Int.MIN_VALUE) }
    // Runs after every applied composition. Example: the bar appears and topPx goes from 0 to 112.
    // A first item at offset 30 is requested at offset 142, which cancels the 112 px added by the
    // padding.
    SideEffect {
        val p = prevHolder[0]
        prevHolder[0] = topPx
        if (p != Int.MIN_VALUE && p != topPx) {
            listState.requestScrollToItem(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset + (topPx - p),
            )
        }
    }
    return top
}

@Composable
fun nowPlayingSpace(): Dp = if (barShown()) barHeight() + BAR_GAP else 0.dp

/**
 * Closes subscriptions and any server page first, so the chat or tab opened below is the one the
 * user sees.
 */
private fun openVoiceChat(vm: AppViewModel, info: VoiceBarState.Info) {
    if (vm.subscriptionsOpen) vm.closeSubscriptions()
    if (vm.openPageId != null) vm.closeServerPage()
    val chatId = info.chat
    if (chatId != null) {
        // With a chat id, that chat opens with the stored focus; otherwise the Signals tab is
        // shown.
        ChatFocus.open(chatId, info.focus)
    } else {
        vm.goTab(Tab.Signals)
    }
}

@Composable
private fun BarBody(vm: AppViewModel, info: VoiceBarState.Info) {
    // Read once here so the draw lambda uses the value from composition.
    val accent = accent
    val vid = info.voiceId
    val isPlaying = vm.playingId == vid
    val isActive = vm.activeVoiceId == vid
    // Three cases: playing shows pause, active but not playing shows play, neither shows a
    // spinner. A tap calls mediaPlay only in the paused case and mediaPause in the other two.
    val isWaiting = !isPlaying && !isActive
    val buffering = vm.voiceLoadingId == vid
    // -1 means there is no percent; the spinner below shows a determinate arc only for values of 0
    // or more.
    val bufferingPct = if (buffering) vm.voiceLoadingPercent else -1
    val speed = vm.voiceSpeed
    val playToggleLabel = if (!isPlaying && !isWaiting) tr("پخش", "Play") else tr("مکث", "Pause")
    val speedLabel = tr("سرعت پخش ", "Playback speed ") + latinDigits(vm.voiceSpeedLabel)
    // Controls keep a left-to-right order; the title follows the app's text direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = barHeight())
                .glass(16.dp)
                .press(onClick = { openVoiceChat(vm, info) })
                // Progress line along the bottom edge.
                .drawBehind {
                    // Reads the view model when drawing, not from the composition locals above.
                    // When there is no active voice or the total is 0, progress is 0, so nothing
                    // is divided by zero.
                    val v = vm.activeVoiceId == vid
                    val total = if (v) vm.voiceDurationMs else 0
                    val pos = if (v) vm.voicePositionMs else 0
                    // Example: 30000 ms of 120000 ms gives 0.25. With a 400 px width and 32 px
                    // padding, the line runs from 32 to 368 and the fill ends at 116.
                    val progress = if (total > 0) (pos.toFloat() / total).coerceIn(0f, 1f) else 0f
                    val pad = 16.dp.toPx()
                    val strokeW = 2.5.dp.toPx()
                    val endX = size.width - pad
                    // Raised by the stroke width so the rounded line stays inside the bar.
                    val y = size.height - 2.5.dp.toPx()
                    drawLine(
                        color = TgC.sep, start = Offset(pad, y), end = Offset(endX, y),
                        strokeWidth = strokeW, cap = StrokeCap.Round,
                    )
                    // Skipped at 0, so a round cap does not leave a dot at the start.
                    if (progress > 0f) {
                        drawLine(
                            color = accent, start = Offset(pad, y),
                            end = Offset(pad + (endX - pad) * progress, y),
                            strokeWidth = strokeW, cap = StrokeCap.Round,
                        )
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(end = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .press(onClick = {
                            if (!isPlaying && !isWaiting) vm.mediaPlay() else vm.mediaPause()
                        })
                        .semantics { contentDescription = playToggleLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isWaiting && bufferingPct >= 0) {
                            // A 0 percent reading is raised to 0.03, so a small arc is always
                            // visible.
                            val fraction = bufferingPct.toFloat() / 100f
                            CircularProgressIndicator(
                                progress = { fraction.coerceIn(0.03f, 1f) },
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                                trackColor = Color.White.copy(alpha = 0.25f),
                            )
                        } else if (isWaiting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            TgIcon(
                                if (isPlaying) TgIcons.pauseFill else com.lanvinix.marketpulse.v6.TgIcons.playArrowFill,
                                Color.White,
                                22.dp,
                            )
                        }
                    }
                }
                HSpace(3.dp)
                // Only the title column returns to the app's direction; the controls around it
                // stay left to right.
                CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
                    Column(Modifier.weight(1f)) {
                        T(info.title, titleStyle().copy(color = accent), Modifier.fillMaxWidth())
                        T(info.subtitle, subtitleStyle(), Modifier.fillMaxWidth())
                    }
                }
                HSpace(6.dp)
                Box(
                    Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .press(onClick = { vm.cycleVoiceSpeed() })
                        .semantics { contentDescription = speedLabel }
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Accent text and a tinted chip mark any speed other than 1.0. The tint is
                    // stronger in dark palettes.
                    T(
                        vm.voiceSpeedLabel,
                        tg(
                            12.5f,
                            FontWeight.Bold,
                            if (speed != 1.0f) accent else TgC.text2,
                        ).copy(textAlign = TextAlign.Center),
                        Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(
                                if (speed != 1.0f) {
                                    accent.copy(alpha = if (Pal.isLight) 0.13f else 0.22f)
                                } else {
                                    TgC.chip
                                },
                            )
                            .widthIn(min = 40.dp)
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                    )
                }
                // Stops playback; the content description for this button is set on the icon
                // inside.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .press(onClick = { vm.mediaStop() }),
                    contentAlignment = Alignment.Center,
                ) {
                    TgIcon(
                        com.lanvinix.marketpulse.v6.TgIcons.close,
                        TgC.icon,
                        20.dp,
                        contentDescription = tr("بستن", "Close"),
                    )
                }
            }
        }
    }
}

// One-line caption for the bar: spoilers masked, whitespace collapsed, cut to 80 code
// points; null when nothing is left.
fun barCaption(text: String?, entities: List<TextEntity>): String? {
    // Null, empty or whitespace-only text gives null without normalizing.
    if (text.isNullOrBlank()) return null
    val visual = Rich.normalize(text, entities)
    // Sorted by offset so text is copied in order. A spoiler that ends at or before pos is inside
    // an earlier one and is skipped. One that starts inside an earlier one copies no text but adds
    // another mask. Example: spoilers 2 to 6 and 4 to 9 on eleven characters give the first two
    // characters, two masks, then the last two.
    val spoilers = visual.filter { it.type == EntityType.Spoiler }.sortedBy { it.offset }
    val sb = StringBuilder()
    var pos = 0
    for (s in spoilers) {
        if (s.end > pos) {
            sb.append(text, pos, kotlin.math.max(s.offset, pos)).append("\u2592\u2592\u2592")
            pos = s.end
        }
    }
    // Copies whatever text follows the last spoiler.
    if (pos < text.length) sb.append(text, pos, text.length)
    // Runs of any whitespace, newlines included, become one space, so the caption fits one line.
    val flat = sb.toString().replace(Regex("\\s+"), " ").trim()
    if (flat.isEmpty()) return null
    val max = 80
    // Counts code points, not chars. Example: 85 code points become the first 80, with trailing
    // spaces trimmed, plus an ellipsis.
    return if (flat.codePointCount(0, flat.length) <= max) {
        flat
    } else {
        // Cut on a code point boundary so no surrogate pair is split.
        flat.substring(0, flat.offsetByCodePoints(0, max)).trimEnd() + "…"
    }
}
