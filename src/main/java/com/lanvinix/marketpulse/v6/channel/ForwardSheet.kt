/*
 * Shows a bottom sheet over a full-screen scrim, where the user picks forward targets from a
 * ForwardSpec, and it keeps three pieces of state: the selected target ids, a busy flag and an
 * error text. Pressing the action button sets busy, clears the error and starts
 * forwardSelectedChannels in a coroutine, which gets setters for busy and error. While busy is
 * true, back presses, scrim taps, the share row and the button do nothing. absorbTouches stops
 * touches on the sheet from reaching the scrim's tap detector.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import kotlinx.coroutines.launch

// Bottom sheet that picks the channels a message is forwarded to.
@Composable
fun ForwardSheet(spec: ForwardSpec, close: () -> Unit) {
    // The scope belongs to this composition, so a forward launched from the button is cancelled if
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Holds target ids, not list indices, so the selection still fits if targets reorder. The
    // whole set is replaced on each change so the write triggers recomposition, and it starts
    // empty each time the sheet enters composition.
    var selected by remember { mutableStateOf(setOf<String>()) }
    var busy by remember { mutableStateOf(false) }
    // Null hides the error row; the forward reports its failure text here through a callback.
    var error by remember { mutableStateOf<String?>(null) }

    // Back is ignored while a forward is in flight.
    BackHandler { if (!busy) close() }

    // The pointerInput key is Unit, so the tap detector is never restarted; it still sees the
    // current busy value because the delegated var reads the state at tap time.
    Box(
        Modifier
            .fillMaxSize()
            .background(Pal.scrim)
            // A scrim tap closes the sheet unless a forward is in flight.
            .pointerInput(Unit) { detectTapGestures { if (!busy) close() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet height is capped at 560dp; together with the list's non-filling weight, only
        // the list shrinks, so the title and button stay visible.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(TgC.bg)
                // Swallow touches that miss a row, so nothing registers a scrim
                // tap through the sheet.
                .pointerInput(Unit) { absorbTouches() }
                .navigationBarsPadding()
                .padding(top = 10.dp),
        ) {
            // A 38 by 4 dp grip bar, centred at the top of the sheet.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 38.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Pal.grip),
            )
            T(
                tr("هدایت به…", "Forward to…"),
                style = tg(17f, FontWeight.Bold),
                modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
            )
            // The preview line appears only when the text is not blank, and it is cut to one
            // ellipsized line.
            if (spec.preview.isNotBlank()) {
                T(
                    spec.preview,
                    style = tg(13.5f, color = TgC.text2),
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 6.dp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }

            // With fill = false the list takes only the height its rows need, up to the space
            // left, so a short list does not stretch the sheet.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                // The share row gets busy so it can be disabled while a forward runs.
                if (spec.allowShare) item(key = "share") { forwardShareRow(close, spec, busy, accent) }

                // The header is added only when there is at least one target, matching the button
                // below.
                if (spec.targets.isNotEmpty()) item(key = "hdr") { forwardHeader(accent) }

                // Row keys are target ids, and LazyColumn requires unique keys, so two targets
                // with the same id would fail at runtime. The item passes the new selection back
                // through the trailing lambda.
                items(spec.targets.size, key = { spec.targets[it].id }) { idx ->
                    forwardTargetItem(spec.targets, idx, selected, busy, accent) { selected = it }
                }
            }

            error?.let {
                T(
                    it, style = tg(14f, color = Pal.red),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                )
            }

            // With no targets the button is not drawn at all, which leaves the share row, back or
            // a scrim tap as the only actions.
            if (spec.targets.isNotEmpty()) {
                val count = selected.size
                // Example: two picks and not busy gives ready true, the label "Forward to 2
                // channels" and a full-accent button; zero picks gives a 45% alpha button that
                // ignores presses.
                val ready = count > 0 && !busy
                // Busy is checked first, so the in-flight label wins over any selection count.
                val label = when {
                    busy -> tr("در حال هدایت…", "Forwarding…")
                    count == 0 -> tr("یک کانال انتخاب کنید", "Pick a channel")
                    count == 1 -> tr("هدایت", "Forward")
                    else -> tr("هدایت به $count کانال", "Forward to $count channels")
                }
                Row(
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                            .fillMaxWidth().height(50.dp)
                            .clip(RoundedCornerShape(25.dp))
                            .background(if (ready) accent else accent.copy(alpha = 0.45f))
                            .press(enabled = ready) {
                        // busy and error change before the coroutine starts, so the next
                        // recomposition already disables the button and hides the old error.
                        busy = true
                        error = null
                        scope.launch {
                            // Passes the selection as it stands at press time, plus setters
                            // through which the forward clears busy and reports an error.
                            forwardSelectedChannels(spec, close, selected, { busy = it }, { error = it })
                        }
                    },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        label,
                        style = tg(16f, FontWeight.Bold, Color.White),
                    )
                }
            }
        }
    }
}

/** A channel the message can be forwarded to; [id] is the row key and the selection key. */
data class ForwardTarget(val id: String, val title: String, val avatar: AvatarSpec)

/**
 * What [ForwardSheet] forwards: a one-line [preview] of the message, the [targets] to pick from,
 * an optional share row ([allowShare], [share]) and [send], which forwards to the picked target
 * ids and returns null on success or the error text to show.
 */
class ForwardSpec(
    val preview: String,
    val targets: List<ForwardTarget>,
    val allowShare: Boolean,
    val share: () -> Unit,
    val send: suspend (List<String>) -> String?,
)

/** Consumes every pointer change, so taps on the sheet never reach the scrim behind it. */
internal suspend fun PointerInputScope.absorbTouches() = awaitEachGesture {
    /**
     * One gesture is consumed event by event until no pointer is still pressed, so taps and drags
     * that begin on the sheet never fall through.
     */
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}

/** The "share elsewhere" row: hands the message to the system share sheet and closes. */
@Composable
internal fun LazyItemScope.forwardShareRow(close: () -> Unit, spec: ForwardSpec, busy: Boolean, accent: Color) {
    // Disabled while busy; the share callback runs before close, so sharing happens even though
    // the sheet then goes away.
    Row(
        Modifier
            .fillMaxWidth()
            .press(enabled = !busy) { spec.share(); close() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 46dp circle (corner radius 23dp) tinted with the accent at 14% alpha behind the
        // forward icon.
        Box(Modifier.size(46.dp).clip(RoundedCornerShape(23.dp)).background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center) { TgIcon(TgIcons.forward, accent) }
        HSpace(14.dp)
        T(tr("اشتراک\u200cگذاری در برنامه دیگر", "Share to another app"), style = tg(16f, FontWeight.SemiBold, accent))
    }
}

/** Section title above the channel targets. */
@Composable
internal fun LazyItemScope.forwardHeader(accent: Color) {
    // The title is drawn in the accent colour so the section stands out from the target rows.
    T(
        tr("کانال\u200cها", "Channels"),
        style = tg(14f, FontWeight.Bold, accent),
        modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 4.dp),
    )
}
