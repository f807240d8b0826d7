/*
 * Builds the body of a channel info card inside a column: first a description block, then an
 * optional link row. The constructor takes the text, the permission flag, the mutable draft and
 * editing states and the helpers, and invoke reads them on each composition. When the viewer can
 * edit, both the edit button and the add-description row pass the same server text, default and
 * states to ChannelInfoEditActions.startEdit. The link row copies on a tap of the row and shares
 * through its round button.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.RichText
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * Content of the channel info card: the description (with an edit control for
 * editors) followed by the channel link row (tap to copy, button to share).
 */
internal class ChannelInfoColumnContent(
    private val about: String,
    private val canEdit: Boolean,
    private val draft: MutableState<String>,
    private val serverAbout: String,
    private val defaultAbout: String?,
    private val editing: MutableState<Boolean>,
    private val link: String?,
    private val clipboard: ClipboardManager,
    private val vm: AppViewModel,
    private val title: String,
    private val ctx: Context
) {
    /**
     * Declared as an operator, so callers invoke an instance like a function from inside a column;
     * the output depends only on the about text, canEdit and link.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A blank description (empty or whitespace only) is hidden. Editors see an add-description
        // row instead, and other viewers see nothing here.
        if (about.isNotBlank()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weight lets the text column take all width left over, so the 40dp edit
                // button keeps its size next to long descriptions.
                Column(Modifier.weight(1f).padding(end = 6.dp)) {
                    RichText(about, emptyList<TextEntity>(), tg(15.5f, lineHeight = 25f))
                    VSpace(4.dp)
                    T(tr("توضیحات", "Description"), tg(13.5f, color = TgC.text2))
                }
                // This button and the add row below call startEdit with identical arguments, so
                // both entry points begin the same edit with the same draft and editing states.
                if (canEdit) CircleIconButton(
                    TgIcons.edit,
                    { ChannelInfoEditActions.startEdit(serverAbout, defaultAbout, draft, editing) },
                    TgC.icon,
                    40.dp,
                    contentDescription = tr("ویرایش توضیحات", "Edit description")
                )
            }
        } else if (canEdit) {
            InfoRow(
                TgIcons.EditNote,
                tr("افزودن توضیحات", "Add a description"),
                null,
                true
            ) {
                ChannelInfoEditActions.startEdit(serverAbout, defaultAbout, draft, editing)
            }
        }
        if (link != null) {
            // The divider is drawn only when a row sits above it. For example, a non-editor
            // viewing a channel with a blank description and a link sees the link row with no
            // separator.
            if (about.isNotBlank() || canEdit) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp)
                        .height(0.6.dp)
                        .background(TgC.sep)
                )
            }
            // A tap anywhere on the row copies the link, while the trailing button shares it, so
            // the two actions stay apart.
            Row(
                Modifier
                    .fillMaxWidth()
                    .press { channelInfoCopyLink(link, clipboard, vm) }
                    .padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    T(
                        text = link.removePrefix("https://"),
                        style = tg(15.5f, color = accent).copy(textDirection = TextDirection.Ltr),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    T(tr("لینک کانال", "Channel link"), tg(13.5f, color = TgC.text2))
                }
                // Sharing passes the channel title and the context along with the link.
                CircleIconButton(
                    TgIcons.forward,
                    { channelInfoShareLink(link, ctx, title) },
                    accent,
                    42.dp,
                    contentDescription = tr("هم\u200cرسانی لینک", "Share link")
                )
            }
        }
    }
}
