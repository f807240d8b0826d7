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
import kotlin.math.roundToInt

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
// This is the width left beside the 96dp photo. For example, a 360dp box leaves 264dp, converted
// to px. The value never drops below 1px, even when the box is narrower than the photo.
val contentWidthPx = with(density) { (maxWidth - photoSize).toPx() }
    .coerceAtLeast(1f)
// Reading the value here recomposes on every progress change, so PhotoHeader always gets the
// current collapse.
val collapse = collapseProgress.floatValue
// The connection is rebuilt only when canExpand or the width changes. It keeps the same
// collapseProgress and scroll state across rebuilds.
val connection = remember(canExpand, contentWidthPx) {
    NestedScrollCollapse(
        contentWidthPx = contentWidthPx,
        collapseProgress = collapseProgress,
        canExpand = canExpand,
        scroll = scroll,
    )
}
// Because nestedScroll sits outside verticalScroll, the connection sees each scroll delta before
// this column consumes it.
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
                    // Reading collapseProgress inside the layout block re-runs only measurement,
                    // not recomposition. Height scales with the progress: a 60px block at progress
                    // 0.25 becomes 45px, and at 1 it becomes 0px.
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

        UploadStatus(viewModel, chatId, upload)

        VSpace(16.dp)

        Row(
            modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Caller actions come first. The add-photo button takes weight 1, so it fills the
            // width left after them.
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

    // The editor needs both flags. If editing is true without edit rights, the read-only card is
    // shown instead.
    if (editing.value && canEdit) {
        AboutEditor(
            text = draft.value,
            onChange = { draft.value = it },
            max = profile?.aboutMax ?: 700,
            hasDefault = defaultAbout != null,
            saving = saving.value,
            onSave = { saveAbout(scope, saving, context, chatId, viewModel, draft, editing) },
            onCancel = { editing.value = false },
        )
    } else if (about.isNotBlank() || link != null || canEdit) {
        // The card is hidden only when there is no about text, no link and no edit right.
        VSpace(12.dp)
        GroupCard {
            AboutCardContent(
                about = about,
                canEdit = canEdit,
                draft = draft,
                serverAbout = serverAbout,
                defaultAbout = defaultAbout,
                editing = editing,
                link = link,
                clipboard = clipboard,
                viewModel = viewModel,
                title = title,
                context = context,
            )
        }
    }

    // Caller content is placed below the about section, inside the same scrolling column.
    content()
}
}
