package com.lanvinix.marketpulse.net

import org.json.JSONObject

// Pure data + parse helpers for the Persian Telegram bot link flow.

/**
 * This account's Telegram bot link (`GET/PUT /api/app/telegram`): the link state, the relay's
 * queue counts, the masked token, the code to send the bot, and the nudge the server wants shown.
 */
data class TelegramLink(
    val status: TelegramStatus,
    val linked: Boolean,
    val chatLinked: Boolean,
    val relayOnline: Boolean,
    val waitingForRelay: Boolean,
    val pending: Int,
    val sent: Int,
    val maskedToken: String,
    val linkCode: String,
    val lastError: String?,
    val botUsername: String?,
    val helpSteps: List<String>,
    val nudge: TelegramNudge,
    val nudgeTitle: String,
    val nudgeBody: String,
    val nudgeAction: String,
) {
    companion object {
        /** Reads the payload under `data` (or the object itself); missing fields read as unlinked. */
        fun parse(json: JSONObject): TelegramLink {
            val d = json.optJSONObject("data") ?: json
            // optString gives "null" for a JSON null, so blank and "null" both read as absent.
            fun text(key: String): String? = d.optString(key).trim().takeIf { it.isNotBlank() && it != "null" }
            val steps = d.optJSONArray("helpSteps")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } } }
                ?.takeIf { it.isNotEmpty() } ?: DEFAULT_HELP_STEPS
            val nudge = d.optJSONObject("nudge")
            return TelegramLink(
                status = TelegramStatus.from(text("status")),
                linked = d.optBoolean("linked"),
                chatLinked = d.optBoolean("chatLinked"),
                relayOnline = d.optBoolean("relayOnline", true),
                waitingForRelay = d.optBoolean("waitingForRelay"),
                pending = d.optInt("pending").coerceAtLeast(0),
                sent = d.optInt("sent").coerceAtLeast(0),
                maskedToken = text("maskedToken").orEmpty(),
                linkCode = text("linkCode").orEmpty(),
                lastError = text("lastError"),
                botUsername = text("botUsername"),
                helpSteps = steps,
                // The nudge comes as {kind, title, body, action} or as a bare kind string.
                nudge = TelegramNudge.from(nudge?.optString("kind") ?: text("nudge")),
                nudgeTitle = nudge?.optString("title")?.trim().orEmpty(),
                nudgeBody = nudge?.optString("body")?.trim().orEmpty(),
                nudgeAction = nudge?.optString("action")?.trim().orEmpty(),
            )
        }
    }
}

/**
 * The Persian BotFather steps shown to help the user create a bot and copy its token.
 */
val DEFAULT_HELP_STEPS: List<String> = listOf(
    "در تلگرام، بالا جست‌وجو کنید BotFather@ و روی همان که تیک آبی دارد بزنید",
    "دکمه Start را بزنید و بعد بنویسید newbot/ و بفرستید",
    "یک نام دلخواه برای ربات خودتان بنویسید، مثلا سیگنال های من",
    "یک شناسه انگلیسی بنویسید که حتما آخرش کلمه bot باشد، مثلا reza_signal_bot",
    "اگر گفت گرفته شده، چیز تازه را قبل از bot اضافه کنید (مثل reza_signal2_bot)، نه بعد از آن",
    "BotFather یک رشته بلند به شما می‌دهد؛ همان توکن است. کپی کنید و پایین بچسبانید",
)

/**
 * A BotFather token: `<id>:<secret>`, anchored to the whole string. [extractBotToken]
 * instead finds the token wherever it sits inside a longer text.
 */
val BOT_TOKEN_PATTERN = Regex("^\\d{6,12}:[A-Za-z0-9_-]{30,}$")

// Same shape without the anchors.
private val BOT_TOKEN_ANYWHERE = Regex("\\d{6,12}:[A-Za-z0-9_-]{30,}")

/**
 * Pull the first bot token out of [text] (e.g. a BotFather `/newbot` reply),
 * or null when there isn't one.
 */
fun extractBotToken(text: String): String? = BOT_TOKEN_ANYWHERE.find(text)?.value
