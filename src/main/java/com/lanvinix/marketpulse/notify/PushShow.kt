/*
 * Turns a push's data map into a local notification through Notifier.notifyRaw. The message is
 * dropped if notifications are disabled, or if its kind maps to a channel the user has muted.
 * Title and body come from the data, then from the push's own notification fields, then from fixed
 * defaults, and their digits are converted. STORY and CHANNEL_MESSAGE need a non-blank id and are
 * marked as notes. Every other kind goes to a general branch, where VIDEO also gets a group and an
 * ad channel.
 */
package com.lanvinix.marketpulse.notify

import android.content.Context
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.latinDigits

/**
 * نمایش نوتیف لوکال از داده‌های یک پوش.
 */
object PushShow {

    fun show(
        context: Context,
        data: Map<String, String>,
        fallbackTitle: String? = null,
        fallbackBody: String? = null,
    ) {
        if (!Session.notificationsEnabled(context)) return
        val kind = data["kind"]
        // کانالی که کاربر می‌تواند بی‌صدا کند، بر اساس نوع پیام
        val channel = when {
            kind == "MARKET_VOICE" -> "advice"
            // A VIDEO whose category is VIP maps to vipvideos and any other VIDEO to daily;
            // unlisted kinds get null, so this mute check is skipped for them.
            kind == "VIDEO" && data["category"] == "VIP" -> "vipvideos"
            kind == "VIDEO" -> "daily"
            else -> null
        }
        if (channel != null && channel in Session.mutedChannels(context)) return
        val title = data["title"] ?: fallbackTitle ?: "چشم عقاب"
        val bodyRaw = data["body"] ?: fallbackBody ?: "محتوای تازه‌ای منتشر شد"
        // تبدیل ارقام متن به ارقام لاتین
        val title1 = latinDigits(title)
        val body = latinDigits(bodyRaw)
        // کانال پیش‌فرض signals است
        val lexical = (data["channel"] ?: "signals") == "signals"
        when (kind) {
            "STORY" -> {
                val chatId = data["chat"].orEmpty()
                // استوری بدون chat یا از کانال بی‌صدا شده نمایش داده نمی‌شود
                if (chatId.isBlank() || chatId in Session.mutedChannels(context)) return
                val eventKey = data["eventKey"]
                val storyId = data["storyId"].orEmpty()
                // With chat "c1" and storyId "s9" the story key is "c1|s9"; a missing storyId
                // gives "c1|".
                Notifier.notifyRaw(context, title1, body, lexical, eventKey,
                    isNote = true, storyKey = chatId + "|" + storyId)
            }
            "CHANNEL_MESSAGE" -> {
                val channelId = data["channelId"].orEmpty()
                if (channelId.isBlank()) return
                // The chat id gets the "ch:" prefix, and the message is silent only when
                // data["silent"] is exactly "1".
                Notifier.notifyRaw(context, title1, body, lexical, data["eventKey"],
                    isNote = true, chatId = "ch:" + channelId, silent = data["silent"] == "1")
            }
            else -> {
                val isVideo = kind == "VIDEO"
                val vipVideo = isVideo && data["category"] == "VIP"
                // Only VIDEO gets the Videos group, with the ad channel Vip for the VIP category
                // and Daily otherwise.
                Notifier.notifyRaw(
                    context, title1, body, lexical, data["eventKey"],
                    group = if (isVideo) "Videos" else null,
                    adsChannel = if (isVideo) (if (vipVideo) "Vip" else "Daily") else null,
                    isNote = Notifier.isNoteKind(kind),
                    // کلید جایگاه نوتیف ویدئو = شناسهٔ ویدئو
                    videoKeyOverride = data["id"]?.takeIf { isVideo && it.isNotBlank() },
                )
            }
        }
    }
}
