/*
 * Builds a new story from a coloured text frame or a picked photo or video, plus text overlays
 * placed on a 9:16 frame, then hands the draft on for posting. StoryComposer keeps the whole draft
 * in remembered state and passes those state holders to helper composables (top bar, frame,
 * compose body, text editor), which read and change them; the bottom menus at the end change the
 * target chat, lifetime and display time, or confirm a discard. StoryTextEditor edits one overlay,
 * and finish turns its states into a StoryOverlay, or null when the text is empty. The geometry
 * helpers work in frame pixels: an overlay's x and y are fractions of the frame's width and
 * height, and sizes maps each overlay key to its unscaled measured size.
 */
package com.lanvinix.marketpulse.v6.stories

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.LocalRouteKey
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── The story composer: text, photo or video on a 9:16 frame, text overlays, audience, posting ──

/**
 * A new story for [chatId] (another target may be picked). It starts as a text story on a
 * coloured background; a picked photo or video becomes its media. Sending hands the draft to
 * [StoryStore.send] and closes the composer.
 */
@Composable
fun StoryComposer(vm: AppViewModel, chatId: String) {
    val ctx = LocalContext.current
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val appScope = vm.viewModelScope
    val limits = StoryStore.limits
    val targets = StoryStore.canPostTo
    // The target starts as chatId, but the target menu can change it; isBrand is worked out again
    // from the current target on each composition.
    val chat = remember { mutableStateOf(chatId) }
    val isBrand = isBrandChat(chat.value)
    // One of "text", "photo" or "video"; the background brush is only used while this is "text".
    val kind = remember { mutableStateOf("text") }
    val overlays = remember { mutableStateListOf<StoryOverlay>() }
    // Keyed by overlay key, not index, so removing an overlay does not shift the sizes of the
    // others; every removal must also drop its entry here.
    val sizes = remember { mutableStateMapOf<Long, IntSize>() }
    val background = remember { mutableStateOf<String?>(StoryBackgrounds.first()) }
    val photo = remember { mutableStateOf<StoryBitmap?>(null) }
    val source = remember { mutableStateOf<Uri?>(null) }
    val videoInfo = remember { mutableStateOf<StoryPrep.VideoInfo?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Index of the overlay being edited; an index past the end stands for a new text, which is
    // appended when the edit is done.
    val editing = remember { mutableStateOf<Int?>(null) }
    val dragging = remember { mutableStateOf<Int?>(null) }
    val overTrash = remember { mutableStateOf(false) }
    val frameWidth = remember { mutableFloatStateOf(0f) }
    val hours = remember { mutableIntStateOf(limits.hoursDefault) }
    val displaySec = remember { mutableIntStateOf(limits.displayDefault) }
    val notify = remember { mutableStateOf(false) }
    val audience = remember { mutableStateListOf<String>() }
    val sent = remember { mutableStateOf(false) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val palette = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    val targetMenu = remember { mutableStateOf(false) }
    val hoursMenu = remember { mutableStateOf(false) }
    val audienceSheet = remember { mutableStateOf(false) }
    // Remembered once, so the draft keeps the same client id across recompositions.
    val clientId = remember { newStoryClientId() }
    val routeKey = LocalRouteKey.current
    // The composer counts as on top when no route key is provided, or when its key is the top of
    // the nav stack.
    val isTop = routeKey == null || nav.top?.key == routeKey
    val resumed = rememberResumed()
    // Only overlays or picked media make a draft; a changed background or audience alone does not,
    // so back then closes without asking.
    val dirty = overlays.isNotEmpty() || source.value != null

    // The brand starts from the audience it chose last time, where those groups still exist.
    LaunchedEffect(chat.value) {
        // Fills only an empty audience, so a choice made here is not overwritten when the target
        // switches away and back to the brand.
        if (isBrandChat(chat.value) && audience.isEmpty()) audience.addAll(StoryAudienceMemory.stillValid(StoryAudienceMemory.load(ctx)))
    }
    val view = LocalView.current
    // A DisposableEffect block must end in a disposal result; StoryStatusBarEffect's return value
    // serves as it.
    DisposableEffect(Unit) {
        val activity = activityOf(ctx)
        // The composer's background is black, so the navigation bar is told not to use its
        // light-background appearance.
        activity?.window?.let { WindowCompat.getInsetsController(it, view).isAppearanceLightNavigationBars = false }
        StoryStatusBarEffect(activity, view)
    }
    // GetContent's callback only receives a Uri, so the kind that was asked for is recorded here
    // just before the launch.
    val picking = remember { mutableStateOf("photo") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the spinner can show at once; the loading state is
        // handed to the job.
        loading.value = true
        scope.launch {
            if (picking.value == "video") VideoPickJob(vm, uri, ctx, loading, videoInfo, source, photo, kind).run()
            else loadPickedPhoto(vm, uri, ctx, loading, photo, source, videoInfo, kind)
        }
    }
    // Disabled while the text editor is open, so the editor's own BackHandler gets back; with a
    // draft it asks for confirmation first.
    BackHandler(enabled = editing.value == null) { if (dirty) confirmDiscard.value = true else close(nav, scope) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            StoryTopBar(dirty, nav, scope, confirmDiscard, kind, palette, editing, settings)
            StoryFrame(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
                background = if (kind.value == "text") storyBackgroundBrush(background.value) else null,
            ) { w, h ->
                StoryFrameContent(this, w, h, overlays, kind, photo, source, resumed, isTop, videoInfo, editing, sizes, dragging, overTrash, frameWidth)
                // The spinner sits over the frame's content while media loads.
                if (loading.value) DelayedSpinner(Modifier.align(Alignment.Center))
            }
            // Background presets of a text story.
            if (palette.value && kind.value == "text") {
                // Preset swatches show only while the palette is open and the story is still text.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The chosen preset gets a 2dp white border; the others get a zero-width one.
                    StoryBackgrounds.forEach { bg ->
                        Box(
                            Modifier.size(34.dp).clip(CircleShape).background(storyBackgroundBrush(bg))
                                .border(if (bg == background.value) 2.dp else 0.dp, Color.White, CircleShape)
                                .clickable { background.value = bg },
                        )
                    }
                }
            }
            // Media of the story.
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The picked kind is set before launch because the result callback reads it.
                RoundIcon(TgIcons.image, tr("عکس", "Photo"), kind.value == "photo") { picking.value = "photo"; picker.launch("image/*") }
                RoundIcon(TgIcons.videocam, tr("ویدیو", "Video"), kind.value == "video") { picking.value = "video"; picker.launch("video/*") }
            }
            // StoryComposeRowContent returns a composable lambda, which is invoked here at once.
            StoryComposeRowContent(isBrand, audience, audienceSheet, notify)()
            // This gets most of the draft's state, including the client id, audience, hours and
            // display time used when posting.
            StoryComposeBody(
                overlays, isBrand, vm, ctx, appScope, nav, scope, chat, targets, targetMenu, hours, hoursMenu, kind,
                source, sent, audience, clientId, audienceSheet, background, displaySec, notify,
            )()
        }
        // Drawn after the Column, so the editor covers the whole composer; key(idx) discards the
        // editor's remembered state when a different overlay is edited.
        editing.value?.let { idx ->
            key(idx) { StoryTextEditor(overlays.getOrNull(idx), frameWidth.floatValue) { result ->
                editing.value = null
                // With 3 overlays, editing index 1 replaces it, while index 3 (a new text) is
                // appended. An emptied existing text is removed along with its size; an empty new
                // text simply vanishes.
                when {
                    result == null -> if (idx in overlays.indices) sizes.remove(overlays.removeAt(idx).key)
                    idx in overlays.indices -> overlays[idx] = result
                    else -> overlays.add(result)
                }
            } }
        }
        // Drawn last in the Box, so the sheet sits above the frame and the editor.
        if (audienceSheet.value) AudienceSheet(audience, scope) { audienceSheet.value = false }
    }

    if (targetMenu.value) {
        // Picking a target changes chat.value, which re-runs the audience effect and recomputes
        // isBrand.
        BottomMenu(tr("استوری برای", "Story for"), targets.map { t -> storyChatTitle(t.chat, t.title) to { chat.value = t.chat } }) { targetMenu.value = false }
    }
    if (hoursMenu.value) {
        BottomMenu(
            tr("مدت ماندن استوری", "How long the story stays"),
            limits.hours.map { h -> (if (h == hours.intValue) "✓ " else "") + tr("$h ساعت", "$h hours") to { hours.intValue = h } },
        ) { hoursMenu.value = false }
    }
    if (settings.value) {
        // With min 3, default 5 and max 15 this gives [3, 5, 10, 15]; with max 8 the 10 is
        // dropped, giving [3, 5, 8]; a default of 10 is listed once.
        val choices = (listOf(limits.displayMin, limits.displayDefault, 10, limits.displayMax)).filter { it in limits.displayMin..limits.displayMax }.distinct().sorted()
        BottomMenu(
            tr("مدت نمایش هر استوری", "How long each story shows"),
            choices.map { s -> (if (s == displaySec.intValue) "✓ " else "") + tr("$s ثانیه", "$s seconds") to { displaySec.intValue = s } },
        ) { settings.value = false }
    }
    // Reached from back or the top bar only when the draft is dirty.
    if (confirmDiscard.value) {
        BottomMenu(
            tr("استوری کنار گذاشته شود؟", "Discard this story?"),
            listOf(tr("کنار گذاشتن", "Discard") to { close(nav, scope) }),
        ) { confirmDiscard.value = false }
    }
}

/** Leaves the composer. */
internal fun close(nav: NavState, scope: CoroutineScope) = nav.popAnimated(scope)

/**
 * The text editor over the composer: [base] (null for a new text) in its style, the style row
 * on top, the size slider on the left and the text colours below. Done, or back, hands the text to
 * [onDone], null when it was left empty.
 */
@Composable
private fun StoryTextEditor(base: StoryOverlay?, frameW: Float, onDone: (StoryOverlay?) -> Unit) {
    // The cursor starts at the end of the existing text.
    val value = remember { mutableStateOf(TextFieldValue(base?.text.orEmpty(), TextRange(base?.text?.length ?: 0))) }
    val color = remember { mutableStateOf(base?.color ?: "#FFFFFF") }
    val bg = remember { mutableStateOf(base?.bg ?: "none") }
    // An empty string means no pill colour; it becomes null in the preview and in the result.
    val pill = remember { mutableStateOf(base?.bgColor ?: "") }
    val align = remember { mutableStateOf(base?.align ?: "center") }
    val font = remember { mutableStateOf(base?.font ?: STORY_DEFAULT_FONT) }
    val scale = remember { mutableFloatStateOf(base?.scale ?: 1f) }
    val wrap = remember { mutableStateOf(base?.wrap ?: MAX_TEXT_WIDTH) }
    val focus = remember { FocusRequester() }
    // Wrapped so that a failed focus request does not end the editor.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Back keeps the edit, just like Done, rather than dropping it.
    BackHandler { finish(onDone, value, base, color, bg, pill, font, align, scale, wrap) }
    // The live preview carries no position or scale; the scale is passed to the content as its own
    // state.
    val shown = StoryOverlay(
        value.value.text, color = color.value, bg = bg.value, bgColor = pill.value.ifEmpty { null },
        font = font.value, align = align.value, wrap = wrap.value,
    )
    // A tap beside the text ends the edit, and keeps the frame below from taking it.
    Box(
        Modifier.fillMaxSize().background(Color(0xB3000000))
            .clickable(remember { MutableInteractionSource() }, null) { finish(onDone, value, base, color, bg, pill, font, align, scale, wrap) }
            .imePadding(),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The preview, its wrap width and scale, the focus and the text field are laid out
            // against the editor's constraints.
            TextEditorBoxContent(frameW, shown, wrap, scale, focus, value, color)
        }
        Box(Modifier.align(Alignment.TopCenter).safeTopPadding()) {
            // The style row changes the same states that finish later reads.
            TextEditorRow(onDone, base, bg, color, pill, value, align, font, scale, wrap)
        }
        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                .horizontalScroll(rememberScrollState()).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The selected text colour gets a 3dp border; the others get 1.5dp.
            StoryTextColors.forEach { hex ->
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(parseHexColor(hex))
                        .border(if (hex == color.value) 3.dp else 1.5.dp, Color.White, CircleShape)
                        .clickable { color.value = hex },
                )
            }
        }
    }
}

/** The editor's result: [base] (or a new centred text) with the edited text and style; null when empty. */
internal fun finish(
    onDone: (StoryOverlay?) -> Unit,
    value: MutableState<TextFieldValue>,
    base: StoryOverlay?,
    color: MutableState<String>,
    bg: MutableState<String>,
    pill: MutableState<String>,
    font: MutableState<String>,
    align: MutableState<String>,
    scale: MutableFloatState,
    wrap: MutableState<Float>,
) {
    // Trimmed, so text made only of spaces counts as empty.
    val text = value.value.text.trim()
    // Null tells the caller to drop the overlay, or not to add it.
    if (text.isEmpty()) return onDone(null)
    onDone(
        (base ?: StoryOverlay("", key = System.nanoTime())).copy(
            text = text, color = color.value, bg = bg.value,
            bgColor = pill.value.takeIf { bg.value != "none" && it.isNotEmpty() },
            font = font.value, align = align.value, scale = scale.floatValue, wrap = wrap.value,
        ),
    )
}

/**
 * Steps the text background none → solid → soft → none. On a fill the chosen colour becomes the
 * pill and the text turns black or white to read on it; back to none the colour returns to the text.
 */
internal fun cycleBg(bg: MutableState<String>, color: MutableState<String>, pill: MutableState<String>) {
    when (bg.value) {
        "none" -> {
            // The colour the user chose becomes the fill.
            pill.value = color.value
            // For white text (luminance 1) the pill turns white and the text #000000; for a dark
            // blue, with luminance under 0.5, the text turns #FFFFFF.
            color.value = if (parseHexColor(color.value).luminance() > 0.5f) "#000000" else "#FFFFFF"
            bg.value = "solid"
        }
        "solid" -> bg.value = "soft"
        else -> {
            // Back to no fill, the pill's colour goes back onto the text.
            if (pill.value.isNotEmpty()) color.value = pill.value
            pill.value = ""
            bg.value = "none"
        }
    }
}

/** A round control on the dark composer; lit in the accent while [on]. */
@Composable
internal fun RoundIcon(icon: ImageVector, label: String, on: Boolean = false, onClick: () -> Unit) {
    // 42dp circle; the accent fills it while on, and a translucent white fills it otherwise.
    Box(
        Modifier.size(42.dp).clip(CircleShape).background(if (on) accent else Color(0x33FFFFFF)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { TgIcon(icon, Color.White, 22.dp, contentDescription = label) }
}

/** A quiet hint over the story frame. */
@Composable
internal fun StoryNote(text: String, modifier: Modifier = Modifier) {
    T(text, tg(16f, FontWeight.Medium, Color(0xB3FFFFFF)).copy(textAlign = TextAlign.Center), modifier.padding(24.dp))
}

/** The vertical size slider: [progress] 0..1 from bottom to top, set by dragging along it. */
@Composable
internal fun SizeSlider(progress: Float, onProgress: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Clamped so the knob never leaves the track.
    val p = progress.coerceIn(0f, 1f)
    BoxWithConstraints(
        modifier.width(28.dp).height(220.dp)
            .pointerInput(Unit) { awaitEachGesture { sizeSliderPointerInput(size.height.toFloat(), onProgress) } },
        contentAlignment = Alignment.TopCenter,
    ) {
        Box(Modifier.width(4.dp).fillMaxSize().clip(RoundedCornerShape(2.dp)).background(Color(0x66FFFFFF)))
        Box(
            Modifier.padding(top = (maxHeight - 20.dp) * (1f - p)).size(20.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/** Digits typed in Persian or Arabic show as Latin, one character for one, as the story stores them. */
val LatinDigitsInput = VisualTransformation { text ->
    TransformedText(AnnotatedString(latinDigits(text.text), text.spanStyles, text.paragraphStyles), OffsetMapping.Identity)
}

// ── Overlay geometry: positions are fractions of the frame, sizes are measured unscaled ──

/**
 * The topmost overlay under [pos] (frame px), allowing for its scale and rotation and an 8dp
 * margin; null when none is there.
 */
internal fun hitOverlay(
    overlays: List<StoryOverlay>,
    sizes: SnapshotStateMap<Long, IntSize>,
    pos: Offset,
    fw: Float,
    fh: Float,
    density: Float,
): Int? {
    // The 8dp margin in px; at density 2 that is 16px.
    val slop = 8f * density
    // Searched from the end of the list, so later overlays take the hit before the ones earlier in
    // the list.
    for (i in overlays.indices.reversed()) {
        val o = overlays[i]
        // An overlay that has not been measured yet cannot be hit.
        val s = sizes[o.key] ?: continue
        // Offset of the touch from the overlay's centre, in px; x and y are stored as frame
        // fractions.
        val dx = pos.x - o.x * fw
        val dy = pos.y - o.y * fh
        // Into the overlay's own axes: undo its rotation.
        val a = -o.rot * PI.toFloat() / 180f
        // Rotates by −rot. For rot 90, a point 10px below the centre (dx 0, dy 10) becomes lx 10,
        // ly 0, which lies along the text's own width.
        val lx = dx * cos(a) - dy * sin(a)
        val ly = dx * sin(a) + dy * cos(a)
        // Half the scaled size plus the margin: width 200, scale 1.5 and density 2 allow |lx| up
        // to 166px.
        if (abs(lx) <= s.width * o.scale / 2f + slop && abs(ly) <= s.height * o.scale / 2f + slop) return i
    }
    return null
}

/** [hitOverlay] at ([x], [y]), -1 when nothing is hit. */
internal fun hitTest(
    overlays: List<StoryOverlay>,
    sizes: SnapshotStateMap<Long, IntSize>,
    x: Float,
    y: Float,
    fw: Float,
    fh: Float,
    density: Density,
): Int = hitOverlay(overlays, sizes, Offset(x, y), fw, fh, density.density) ?: -1

/**
 * Whether an overlay centred at ([x], [y]) is over the trash bin at the frame's bottom centre: near
 * it sideways, and its lower edge within reach of the bin.
 */
internal fun PointerInputScope.inTrash(x: Float, y: Float, o: StoryOverlay, measured: IntSize?, density: Density): Boolean {
    // An unmeasured overlay counts as height 0, so only its centre is tested.
    val half = (measured?.height ?: 0) * o.scale / 2f
    val binX = size.width / 2f
    // The bin's centre is 52dp above the frame's bottom.
    val binY = size.height - with(density) { 52.dp.toPx() }
    // At density 2 on a 1600px-high frame, binY is 1496: the overlay must lie within 140px of the
    // centre line sideways, and its lower edge below 1436px.
    return abs(x - binX) < with(density) { 70.dp.toPx() } && y + half > binY - with(density) { 30.dp.toPx() }
}

/** A new empty text at the tapped point, kept 24dp inside the frame. */
internal fun newTextAt(off: Offset, fw: Float, fh: Float, density: Density): StoryOverlay {
    // The tap is kept 24dp away from each edge, then stored as a fraction of the frame.
    val m = with(density) { 24.dp.toPx() }
    return StoryOverlay(
        "", x = (off.x.coerceIn(m, fw - m) / fw).coerceIn(0f, 1f), y = (off.y.coerceIn(m, fh - m) / fh).coerceIn(0f, 1f),
        key = System.nanoTime(),
    )
}

/** Drops overlay [i] when it was dragged wholly off the frame (past a 12dp edge). */
internal fun trashRemove(
    overlays: SnapshotStateList<StoryOverlay>,
    sizes: SnapshotStateMap<Long, IntSize>,
    i: Int?,
    fw: Float,
    fh: Float,
    density: Density,
) {
    // A null or no-longer-valid index leaves everything as it is.
    val o = i?.let { overlays.getOrNull(it) } ?: return
    val s = sizes[o.key]
    // An unmeasured overlay counts as size 0 and is judged by its centre alone.
    val hw = (s?.width ?: 0) * o.scale / 2f
    val hh = (s?.height ?: 0) * o.scale / 2f
    val cx = o.x * fw
    val cy = o.y * fh
    val m = with(density) { 12.dp.toPx() }
    if (cx + hw < m || cx - hw > fw - m || cy + hh < m || cy - hh > fh - m) {
        // Its measured size goes with it, matching the rule kept by sizes.
        overlays.removeAt(i)
        sizes.remove(o.key)
    }
}

/** An angle in degrees brought into -180..180. */
internal fun normAngle(deg: Float): Float {
    // Kotlin's % keeps the sign of the dividend, so a lies between −360 and 360, and one step then
    // brings it into range.
    var a = deg % 360f
    // 370 gives 10; 540 gives 180, which stays as it is because only values above 180 are shifted.
    if (a > 180f) a -= 360f
    // −190 gives 170.
    if (a < -180f) a += 360f
    return a
}
