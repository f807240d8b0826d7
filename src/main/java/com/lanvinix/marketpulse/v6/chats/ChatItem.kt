package com.lanvinix.marketpulse.v6.chats

import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvinix.marketpulse.v6.AvatarSpec

/**
 * One dialog in the chat list. `id` identifies the dialog, `title` is the
 * name shown in the row with `avatar` its avatar. `previewKind` and
 * `previewIcon` are optional; `preview` is the display text of the row.
 * `muteable`: whether this dialog can be muted.
 */
data class ChatItem(
    val id: String,
    val title: String,
    val avatar: AvatarSpec,
    val previewKind: String?,
    val previewIcon: ImageVector?,
    val preview: String,
    val timeMs: Long?,
    val unread: Int,
    val muted: Boolean,
    val pinned: Boolean,
    val locked: Boolean,
    val folders: Set<String>,
    val muteable: Boolean,
)
