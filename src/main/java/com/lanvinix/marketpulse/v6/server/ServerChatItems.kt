package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.chats.ChatItem

/**
 * The chat-list rows of the server channels (archived ones left out), under the "ch:" id that
 * opens them, in the "channels" folder.
 */
fun serverChatItems(): List<ChatItem> = ChannelStore.channels.filter { !it.archived }.map { ch ->
    val p = ch.lastMessage
    val icon = when (p?.kind) {
        "image" -> TgIcons.image
        "video" -> TgIcons.videocam
        "voice" -> TgIcons.graphicEq
        "file" -> TgIcons.attachFile
        else -> null
    }
    // A preview without text names its kind, as Hit.Server's sub-line does.
    val text = when {
        p == null -> ""
        p.kind == "service" -> servicePreviewText(p)
        p.text.isNotBlank() -> p.text
        else -> when (p.kind) {
            "image" -> L.t("عکس", "Photo")
            "video" -> L.t("ویدیو", "Video")
            "voice" -> L.t("ویس", "Voice")
            "file" -> L.t("فایل", "File")
            else -> ""
        }
    }
    ChatItem(
        id = "ch:" + ch.id,
        title = ch.title,
        avatar = serverAvatar(ch),
        previewKind = null,
        previewIcon = icon,
        preview = text,
        timeMs = ch.lastMessageAt ?: p?.publishedAt,
        unread = ch.unread,
        muted = ch.muted,
        pinned = false,
        locked = ch.locked,
        folders = setOf("channels"),
        muteable = true,
    )
}
