package com.lanvinix.marketpulse.net

// Pure data + parse helpers for the Persian Telegram bot link flow.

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
