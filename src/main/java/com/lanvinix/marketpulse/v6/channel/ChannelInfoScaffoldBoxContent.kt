/*
 * Renders the info page for a chat or channel, with a collapsing photo header, a description that
 * can be edited and the caller's own sections below. ChannelInfoScaffold reads the profile and
 * upload state from ChannelProfileStore and holds the page's UI state: editing, saving, draft,
 * menu, scroll and collapse progress. It draws the top bar and its menu, then hands all of that
 * state to ChannelInfoScaffoldBoxContent. There a nested-scroll connection writes
 * collapseProgress, which PhotoHeader and the title block read to grow the photo and fade the
 * title. ChannelInfoEditActions seeds the draft and saves it on a coroutine, guarded by the shared
 * saving flag.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.size
import com.lanvinix.marketpulse.v6.press
import kotlin.math.roundToInt

/**
 * Lays out the scrolling body of the info page inside the box's constraints, so maxWidth below is
 * the box's width. The header, the action row, the description card or editor and then the
 * caller's content all live in one vertically scrolling column.
 */
@Composable
private fun BoxWithConstraintsScope.ChannelInfoScaffoldBoxContent(
    canExpand: Boolean,
    scroll: ScrollState,
    collapseProgress: MutableFloatState,
    canEdit: Boolean,
    draft: MutableState<String>,
    profile: ChannelProfileApi.Profile?,
    defaultAbout: String?,
    scope: CoroutineScope,
    context: Context,
    chatId: String,
    viewModel: AppViewModel,
    editing: MutableState<Boolean>,
    about: String,
    link: String?,
    content: @Composable ColumnScope.() -> Unit,
    fallback: AvatarSpec,
    photos: List<ChannelProfileApi.Photo>,
    title: String,
    subtitle: String,
    upload: ChannelProfileStore.UploadState,
    nav: NavState,
    adder: PhotoAdder,
    actions: @Composable RowScope.() -> Unit,
    saving: MutableState<Boolean>,
    serverAbout: String,
    clipboard: ClipboardManager,
) {
    val density = LocalDensity.current
val maxWidth = maxWidth
val photoSize = 96.dp
// Sets the distance over which scrolling moves the header between round and full-width: the box
// width minus the photo. For example, 360dp minus 96dp is 264dp, which is 792px at density 3. The
// floor of 1px keeps the range positive even when the box is no wider than the photo.
val contentWidthPx = with(density) { (maxWidth - photoSize).toPx() }
    .coerceAtLeast(1f)
// Reading the state here in composition makes this function recompose on every progress change.
// The title block below reads it inside its layout and graphicsLayer lambdas instead.
val collapse = collapseProgress.floatValue
// The connection is rebuilt when photos appear or vanish or the width changes. The progress state
// and scroll state are passed in and not owned by it, so the current position survives the
// rebuild.
val connection = remember(canExpand, contentWidthPx) {
    ChannelInfoNestedScroll(
        rangePx = contentWidthPx,
        progress = collapseProgress,
        canExpand = canExpand,
        scroll = scroll,
    )
}
// nestedScroll sits outside verticalScroll, so the connection is offered each scroll delta before
// the column scrolls and can spend it on collapsing or expanding the header.
Column(
    modifier = Modifier
        .fillMaxSize()
        .nestedScroll(connection)
        .verticalScroll(scroll)
        .imePadding()
        .navigationBarsPadding()
        .padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth().background(TgC.bg).padding(bottom = 18.dp),
    ) {
        PhotoHeader(
            chatId = chatId,
            fallback = fallback,
            photos = photos,
            collapse = collapse,
            maxWidth = maxWidth,
            photoSize = photoSize,
            title = title,
            subtitle = subtitle,
            canEdit = canEdit,
            upload = upload,
            onOpenViewer = { index ->
                if (photos.isNotEmpty()) {
                    // With photos present a tap opens the photo viewer at the given index. With
                    // none, editors get the picker and everyone else gets nothing.
                    nav.push(Route.ChannelPhotos(chatId, index))
                } else if (canEdit) {
                    adder.pick()
                }
            },
            onAddPhoto = { adder.pick() },
        )

        // Title block shrinks and fades out as the header collapses.
        Column(
            modifier = Modifier.fillMaxWidth().clipToBounds()
                .layout { measurable, constraints ->
                    val p = measurable.measure(constraints)
                    // Reports a height scaled by the remaining progress while the child is still
                    // placed at full size; clipToBounds hides the overflow. For example, 80px at
                    // progress 0.25 becomes 60px, and at progress 1 the block takes no space.
                    val h = (p.height * (1f - collapseProgress.floatValue)).roundToInt()
                    layout(p.width, h) { p.placeRelative(0, 0) }
                }
                .graphicsLayer { this.alpha = 1f - collapseProgress.floatValue },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VSpace(12.dp)
            T(
                text = title,
                style = tg(22f, FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 20.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            VSpace(2.dp)
            T(
                text = subtitle,
                style = tg(14f, color = TgC.text2),
                modifier = Modifier.padding(horizontal = 20.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Shows nothing unless an upload is running or one has failed.
        UploadStatus(viewModel, chatId, upload)

        VSpace(16.dp)

        Row(
            modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The caller's buttons come first. Editors also get an add-photo button, and its
            // weight of 1f lets it share the row's width.
            actions()
            if (canEdit) {
                InfoButton(
                    TgIcons.addPhotoAlternate,
                    tr("افزودن عکس", "Add photo"),
                    modifier = Modifier.weight(1f),
                    onClick = { adder.pick() },
                )
            }
        }
    }

    // The editor appears only while editing and only while editing is still allowed. If canEdit
    // turns false, the card is shown even though the editing flag stays true.
    if (editing.value && canEdit) {
        AboutEditor(
            text = draft.value,
            onChange = { draft.value = it },
            max = profile?.aboutMax ?: 700,
            hasDefault = defaultAbout != null,
            saving = saving.value,
            onSave = { ChannelInfoEditActions.saveAbout(scope, saving, context, chatId, viewModel, draft, editing) },
            onCancel = { editing.value = false },
        )
    } else if (about.isNotBlank() || link != null || canEdit) {
        VSpace(12.dp)
        GroupCard {
            // The call's result is invoked with the card's own scope as its receiver.
            ChannelInfoColumnContent(
                about = about,
                canEdit = canEdit,
                draft = draft,
                serverAbout = serverAbout,
                defaultAbout = defaultAbout,
                editing = editing,
                link = link,
                clipboard = clipboard,
                vm = viewModel,
                title = title,
                ctx = context,
            )(this)
        }
    }

    // The caller's sections come last inside the scrolling column, so they scroll together with
    // the header.
    content()
}
}

/**
 * The info page shared by system chats and server channels: a top bar (save/edit/menu), the
 * collapsing photo header with title, subtitle and [actions], the description card and then
 * [content]. [defaultAbout] is the built-in description, [about] an explicit one (a server
 * channel's); otherwise the chat profile's saved text is shown. [editRows] fill the overflow menu.
 */
@Composable
fun ChannelInfoScaffold(
    vm: AppViewModel,
    chatId: String,
    title: String,
    subtitle: String,
    fallback: AvatarSpec,
    defaultAbout: String?,
    about: String?,
    actions: @Composable RowScope.() -> Unit,
    editRows: List<Pair<String, () -> Unit>>,
    content: @Composable ColumnScope.() -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val nav = com.lanvinix.marketpulse.v6.LocalNav.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    // Refreshes the profile once per chat id. Switching chats starts a new refresh, and the
    // running one is cancelled when this leaves composition.
    androidx.compose.runtime.LaunchedEffect(chatId) { ChannelProfileStore.refresh(context, chatId) }
    val profile = ChannelProfileStore.profile(chatId)
    // An explicit about wins even when it is blank; otherwise the profile's saved text is used, or
    // "" when there is none. For example, with about null, a blank saved text and a default "X",
    // serverAbout is "" and shown is "X".
    val serverAbout = about ?: profile?.about.orEmpty()
    val shown = serverAbout.ifBlank { defaultAbout.orEmpty() }
    // Editing stays off until a profile has loaded and allows it.
    val canEdit = profile?.canEdit == true
    val photos = profile?.photos.orEmpty()
    // When no upload is tracked for this chat, a placeholder state is built so the views below
    // always get a value.
    val upload = ChannelProfileStore.uploads[chatId] ?: ChannelProfileStore.UploadState(0, 0, -1f, 0, null, false)
    // The key only decides whether a link exists; the link itself is built from the chat id.
    val link = ChannelProfileApi.keyOf(chatId)?.let { ChatLinks.chat(chatId) }
    // editing, saving and draft are keyed on chatId, so they reset when another chat is opened.
    // menu and scroll are not keyed.
    val editing = remember(chatId) { androidx.compose.runtime.mutableStateOf(false) }
    val saving = remember(chatId) { androidx.compose.runtime.mutableStateOf(false) }
    val draft = remember(chatId) { androidx.compose.runtime.mutableStateOf("") }
    val menu = remember { androidx.compose.runtime.mutableStateOf(false) }
    val scroll = androidx.compose.foundation.rememberScrollState()
    val collapseProgress = remember(chatId) { androidx.compose.runtime.mutableFloatStateOf(0f) }
    val adder = rememberPhotoAdder(vm, chatId)
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        com.lanvinix.marketpulse.v6.TopBar(tr("اطلاعات", "Info"), { nav.popAnimated(scope) }) {
            // These arguments are positional, so their order must match ChannelInfoTopBarActions'
            // parameter list.
            ChannelInfoTopBarActions(
                editing.value, canEdit, saving.value, serverAbout, defaultAbout.orEmpty(), editRows.isNotEmpty(),
                menu, draft, editing, scope, context, chatId, vm, saving,
            )
            // Each item closes the menu before running its action.
            androidx.compose.material3.DropdownMenu(menu.value, { menu.value = false }) {
                editRows.forEach { (label, go) ->
                    androidx.compose.material3.DropdownMenuItem(
                        text = { T(label, tg(15f)) },
                        onClick = { menu.value = false; go() },
                    )
                }
            }
        }
        androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
            ChannelInfoScaffoldBoxContent(
                canExpand = photos.isNotEmpty(), scroll = scroll, collapseProgress = collapseProgress,
                canEdit = canEdit, draft = draft, profile = profile, defaultAbout = defaultAbout,
                scope = scope, context = context, chatId = chatId, viewModel = vm, editing = editing,
                about = shown, link = link, content = content, fallback = fallback, photos = photos,
                title = title, subtitle = subtitle, upload = upload, nav = nav, adder = adder,
                actions = actions, saving = saving, serverAbout = serverAbout, clipboard = clipboard,
            )
        }
    }
}

/** Start and save of the description editor. */
internal object ChannelInfoEditActions {
    /** Seeds the draft from the saved text, or the built-in default when none is saved. */
    fun startEdit(serverAbout: String, defaultAbout: String?, draft: MutableState<String>, edit: MutableState<Boolean>) {
        draft.value = serverAbout.ifBlank { defaultAbout.orEmpty() }
        edit.value = true
    }

    /** Saves the draft; the editor closes on success, a failure is shown as a toast. */
    fun saveAbout(
        scope: CoroutineScope, saving: MutableState<Boolean>, ctx: Context, chatId: String,
        vm: AppViewModel, draft: MutableState<String>, edit: MutableState<Boolean>,
    ) {
        // A second save while one is in flight is ignored; the flag is cleared only when the
        // coroutine finishes.
        if (saving.value) return
        saving.value = true
        scope.launch {
            // The trimmed text is sent to the store, but the draft itself keeps its whitespace.
            when (val r = ChannelProfileStore.saveAbout(ctx, chatId, draft.value.trim())) {
                is com.lanvinix.marketpulse.net.Api.Result.Ok -> {
                    // Only a successful save closes the editor. On an error the editor stays open
                    // with the draft intact and the store's message is shown.
                    edit.value = false
                    vm.showToast(com.lanvinix.marketpulse.v6.L.t("توضیحات ذخیره شد", "Description saved"))
                }
                is com.lanvinix.marketpulse.net.Api.Result.Err -> vm.showToast(r.message, false)
            }
            saving.value = false
        }
    }
}

/** Copies the channel link. */
internal fun channelInfoCopyLink(link: String, clipboard: ClipboardManager, vm: AppViewModel) {
    // Replaces the clipboard contents with the plain link text.
    clipboard.setText(androidx.compose.ui.text.AnnotatedString(link))
    vm.showToast(com.lanvinix.marketpulse.v6.L.t("لینک کانال کپی شد", "Channel link copied"))
}

/** Shares the channel link through the system share sheet. */
internal fun channelInfoShareLink(link: String, ctx: Context, title: String) {
    val send = android.content.Intent(android.content.Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_TEXT, "$title\n$link")
    // The chooser has no title. FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is
    // not an Activity. The shared text is the title, a newline, then the link.
    ctx.startActivity(android.content.Intent.createChooser(send, null)
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** A square button with an icon over its label, used in the info page's action row. */
@Composable
fun InfoButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping before background and press rounds both the fill and the press feedback. Padding
    // after press makes the whole padded area tappable.
    Column(
        modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(TgC.card)
            .press(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        com.lanvinix.marketpulse.v6.TgIcon(icon, com.lanvinix.marketpulse.v6.accent)
        VSpace(4.dp)
        T(label, tg(12.5f, color = com.lanvinix.marketpulse.v6.accent), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A tappable row inside a group card: icon, title and an optional [subtitle]; [accent] tints it. */
@Composable
fun InfoRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String? = null,
    accent: Boolean = false, onClick: () -> Unit,
) {
    // With accent set, the icon and the title share the accent colour. Otherwise the icon uses
    // TgC.icon and the title TgC.text.
    val tint = if (accent) com.lanvinix.marketpulse.v6.accent else TgC.text
    Row(
        Modifier.fillMaxWidth().press(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        com.lanvinix.marketpulse.v6.TgIcon(icon, if (accent) tint else TgC.icon)
        com.lanvinix.marketpulse.v6.HSpace(16.dp)
        Column(Modifier.weight(1f)) {
            T(title, tg(16f, color = tint), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle has no line limit, so it can wrap.
            if (subtitle != null) T(subtitle, tg(13.5f, color = TgC.text2))
        }
    }
}

/**
 * The photo header: a round [photoSize] photo that grows to a full-width square as [collapse]
 * goes to 1 (the expanded view), with the title written over it there. A tap opens the photo
 * viewer (or, with no photo, the picker for editors).
 */
@Composable
fun PhotoHeader(
    chatId: String, fallback: AvatarSpec, photos: List<ChannelProfileApi.Photo>, collapse: Float,
    maxWidth: androidx.compose.ui.unit.Dp, photoSize: androidx.compose.ui.unit.Dp, title: String, subtitle: String,
    canEdit: Boolean, upload: ChannelProfileStore.UploadState,
    onOpenViewer: (Int) -> Unit, onAddPhoto: () -> Unit,
) {
    // Interpolates linearly from the small photo to the full width. For example, 96dp toward 360dp
    // at collapse 0.5 gives 96 + 264 × 0.5 = 228dp.
    val size = photoSize + (maxWidth - photoSize) * collapse
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxWidth().padding(top = 12.dp * (1f - collapse)),
        contentAlignment = Alignment.Center,
    ) {
        // The store's chosen main photo is preferred over the first photo in the list.
        val main = ChannelProfileStore.mainPhoto(chatId) ?: photos.firstOrNull()
        // The corner percent goes from 50 (a circle) at 0 to 25 at 0.5 and to 0 (a square) at 1.
        val shape = androidx.compose.foundation.shape.RoundedCornerShape(percent = (50 * (1f - collapse)).roundToInt())
        androidx.compose.foundation.layout.Box(
            Modifier.size(size).clip(shape).press { onOpenViewer(0) },
        ) {
            if (main != null) PhotoAvatar(main.path, fallback, size)
            else ChatAvatar(chatId, fallback, size)
            // The overlaid title is composed only once expansion has begun, and it fades in with
            // the same fraction.
            if (collapse > 0f) androidx.compose.foundation.layout.Column(
                Modifier.align(Alignment.BottomStart).padding(16.dp).graphicsLayer { alpha = collapse },
            ) {
                T(title, tg(22f, FontWeight.Bold, androidx.compose.ui.graphics.Color.White), maxLines = 1, overflow = TextOverflow.Ellipsis)
                T(subtitle, tg(14f, color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.8f)), maxLines = 1)
            }
        }
        // Drawn after the photo and over the whole header width, this invisible box takes taps
        // first. It exists only for editors with no photos, no running upload and the header fully
        // round.
        if (canEdit && photos.isEmpty() && !upload.running && collapse == 0f) {
            androidx.compose.foundation.layout.Box(Modifier.matchParentSize().press(onClick = onAddPhoto))
        }
    }
}

/** Progress of the photo upload queue, and the retry/dismiss row once something failed. */
@Composable
fun UploadStatus(vm: AppViewModel, chatId: String, upload: ChannelProfileStore.UploadState) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The label counts from one. For example, done 2 with total 5 reads "photo 3 of 5".
    if (upload.running && upload.total > 0) {
        VSpace(10.dp)
        T(
            tr("در حال بارگذاری عکس ${upload.done + 1} از ${upload.total}", "Uploading photo ${upload.done + 1} of ${upload.total}"),
            tg(13.5f, color = TgC.text2), Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        )
        // A negative progress, like the placeholder's -1, hides the bar, so only a known fraction
        // is drawn.
        if (upload.progress >= 0f) androidx.compose.material3.LinearProgressIndicator(
            progress = { upload.progress }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
            color = com.lanvinix.marketpulse.v6.accent,
        )
    }
    // The failure row does not depend on running, so it can show together with the progress of a
    // running upload.
    if (upload.failed > 0) {
        VSpace(10.dp)
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The store's error message is shown when present, otherwise a generic one.
            T(upload.error ?: tr("بارگذاری ناموفق بود", "Upload failed"), tg(13.5f, color = com.lanvinix.marketpulse.ui.theme.Pal.red), Modifier.weight(1f))
            T(tr("تلاش دوباره", "Retry"), tg(14f, FontWeight.Bold, com.lanvinix.marketpulse.v6.accent),
                Modifier.press { ChannelProfileStore.retryFailed(ctx, chatId) { m, ok -> vm.showToast(m, ok) } }.padding(8.dp))
            T(tr("بستن", "Dismiss"), tg(14f, color = TgC.text2),
                Modifier.press { ChannelProfileStore.dismissFailed(chatId) }.padding(8.dp))
        }
    }
}

/** The description editor: a text field with a length counter and save/cancel. */
@Composable
fun AboutEditor(
    text: String, onChange: (String) -> Unit, max: Int, hasDefault: Boolean, saving: Boolean,
    onSave: () -> Unit, onCancel: () -> Unit,
) {
    VSpace(12.dp)
    GroupCard {
        androidx.compose.foundation.text.BasicTextField(
            text, { if (it.length <= max) onChange(it) },
            Modifier.fillMaxWidth().padding(16.dp),
            textStyle = tg(15.5f, lineHeight = 25f),
            enabled = !saving,
        )
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Shows the current length against the limit, such as 120/700.
            T("${text.length}/$max", tg(12.5f, color = TgC.text3), Modifier.weight(1f))
            // The hint appears because a blank saved description falls back to the default text.
            if (hasDefault && text.isBlank()) T(tr("خالی = متن پیش‌فرض", "Empty = default text"), tg(12.5f, color = TgC.text3))
            // Both Cancel and Save are disabled while a save is in flight, as is the text field
            // above.
            T(tr("انصراف", "Cancel"), tg(14f, color = TgC.text2), Modifier.press(enabled = !saving, onClick = onCancel).padding(8.dp))
            T(tr("ذخیره", "Save"), tg(14f, FontWeight.Bold, com.lanvinix.marketpulse.v6.accent), Modifier.press(enabled = !saving, onClick = onSave).padding(8.dp))
        }
    }
}
