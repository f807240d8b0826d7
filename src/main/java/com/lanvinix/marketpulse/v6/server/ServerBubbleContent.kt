package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.ChartRow
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.components.VoiceRow
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.video.VideoBubbleTitle
import com.lanvinix.marketpulse.v6.video.serverVideoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bubble body of a server message: forward header, reply snippet, media (server file,
 *  in-flight outbox, or local sent preview), the caption and the footer row. */
@Composable
internal fun ServerBubbleContent(
    message: V6Channels.Message,
    reply: ReplyView?,
    local: ChannelOutbox.Item?,
    vm: AppViewModel,
    accent: Color,
    sentPreview: ChannelOutbox.SentPreview?,
    scope: CoroutineScope,
    context: Context,
    protect: Boolean,
    text: String,
    entities: List<TextEntity>,
    textStyle: TextStyle,
    probe: TextWidthProbe,
    onForwardTap: (V6Channels.FwdRef) -> Unit,
    isAdmin: Boolean,
    edit: ChannelOutbox.Edit?) {
    // Forward header (“Forwarded from X”); a tap → [onForwardTap].
    // Photo and video bubbles keep it 4dp from the top, the rest get 8dp.
    val fwd = message.forwardedFrom
    if (fwd != null) {
        val fwdTop = if (message.kind == "image" || message.kind == "video") 4.dp else 8.dp
        val fwdBase = Modifier
            .padding(start = 8.dp, end = 8.dp, top = fwdTop)
            .clip(RoundedCornerShape(8.dp))
        Row(
            fwdBase.press { onForwardTap(fwd) }
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            TgIcon(TgIcons.forward, accent, 15.dp)
            HSpace(5.dp)
            // The label is followed by the source title on one line, so a long title is ellipsized
            // and the icon and label stay visible.
            T(
                tr("هدایت\u200cشده از ", "Forwarded from ") + fwd.title,
                L.content(tg(13f, FontWeight.SemiBold, accent)),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    }
    // Reply: a vertical accent bar + name (accent) + one line of a snippet, on a soft
    // accent-tinted panel. When the bubble also has a forward header, the reply block
    // sits 4dp under it instead of 8dp.
    if (reply != null) {
        // This matches the forward header's spacing: when a header sits above it, the reply block
        // uses a tighter 4dp gap.
        val replyTop = if (fwd != null) 4.dp else 8.dp
        // Deleted references are not tappable.
        val replyBase = Modifier
            .padding(start = 8.dp, end = 8.dp, top = replyTop, bottom = 2.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = if (Pal.isLight) 0.10f else 0.16f))
        Row(
            replyBase.press(!reply.deleted) { reply.onTap() },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The row is measured at IntrinsicSize.Min height, so fillMaxHeight makes the 3dp bar
            // span exactly the two text lines rather than collapsing to zero or stretching without
            // bound.
            Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
            Column(Modifier.padding(horizontal = 8.dp, vertical = 5.dp)) {
                T(
                    reply.title, tg(13f, FontWeight.Bold, accent),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                T(
                    reply.text, tg(13.5f, color = TgC.text2),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    // Media: a pending outbox item renders through the outbox UI, a just-sent photo
    // shows its local preview, otherwise the server file is shown by its kind.
    val media = message.media
    // The pending outbox item is also passed to the footer as `sending`, so the footer gets it
    // even when the message has no media and this branch draws nothing.
    val send = local
    val preview = sentPreview
    if (media != null) {
        // Order matters: a pending outbox item always wins, then the local preview, then the
        // server file. The local preview is used only for "image"; other kinds ignore it and
        // render the server file.
        when {
            send != null -> OutboxMediaContent(vm, send, accent)
            message.kind == "image" && preview != null -> OutboxImage(
                preview.bitmap, preview.width, preview.height,
                onOpen = { scope.launch { openMedia(context, media, vm) } },
            )
            // The list always holds this one file, so the index reported by onOpen refers to a
            // single-item list.
            message.kind == "image" -> ChartRow(
                listOf(media.path), Modifier.fillMaxWidth(),
                onOpen = { i -> vm.openLightbox(i) })
            message.kind == "video" -> {
                // Dark 16:9 frame with a play button; a tap opens the video player.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(13.dp))
                        .background(Color(0xFF10161E))
                        .press { vm.openVideo(serverVideoItem(message)) },
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier.size(56.dp).clip(CircleShape)
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center
                    ) { TgIcon(TgIcons.playArrowFill, Color.White, 34.dp) }
                    // Duration chip, top-start corner.
                    val dur = media.durationSec
                    // If there is no duration, no chip is drawn and only the centred play button
                    // remains.
                    if (dur != null) {
                        T(
                            clockText(dur),
                            tg(
                                12f, FontWeight.SemiBold,
                                Color.White
                            ),
                            Modifier.align(Alignment.TopStart)
                                .padding(8.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0x88000000))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // Voice gets a 10dp inset on the start, end and top so the row clears the bubble edge.
            // It has no bottom inset because the caption or footer follows.
            message.kind == "voice" ->
                Box(
                Modifier.padding(start = 10.dp, end = 10.dp, top = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                    // Shared voice row, keyed per channel message.
                    VoiceRow(vm, "chv_${message.id}", media.path,
                        media.bars, media.durationSec, accent)
                }
            else -> FileRow(vm, media, accent, protect)
        }
    }
    // This is outside the media branch, so a video title slot is drawn for every "video" message,
    // even when media is null or an outbox item is pending. In that case it receives a null title.
    if (message.kind == "video")
        VideoBubbleTitle(media?.title)
    // Caption / plain text with its entities.
    if (text.isNotBlank()) RichText(
        text, entities, textStyle,
        Modifier.bubbleText().padding(
            start = BubbleTextPad,
            // Nothing above the text → 9dp of top air; under media or a reply → 7dp.
            top = if (message.media != null || reply != null) 7.dp else 9.dp,
            end = BubbleTextPad
        ),
        onTextLayout = probe.onTextLayout
    )
    // Footer row, pinned LTR.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The footer follows the message itself, the admin flag and any pending edit, independent
        // of which media branch was taken.
        BubbleMetaRow(message = message, isAdmin = isAdmin,
                      edit = edit, accent = accent, local = send).Content()
    }
}

/** A server document row: doc icon, name and size; a tap fetches and opens it (only in the sealed
 *  viewer when the channel protects its content). */
@Composable
private fun FileRow(vm: AppViewModel, media: V6Channels.Media, c: Color, protect: Boolean) {
    val name = media.name ?: "file"
    Row(
        Modifier.fillMaxWidth()
            .press { vm.openDoc(AttachedFile(media.path, name, media.size, ""), protect) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(46.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
            TgIcon(TgIcons.descriptionFill, Color.White, 24.dp)
        }
        HSpace(12.dp)
        Column(Modifier.weight(1f)) {
            T(name, tg(15f, FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // While this file is being fetched the size line says so.
            T(
                if (vm.docBusyPath == media.path) tr("در حال دریافت…", "Getting…") else Fa.bytes(media.size),
                tg(13f, color = TgC.text2),
            )
        }
    }
}
