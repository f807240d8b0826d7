package com.lanvinix.marketpulse.net

/**
 * Telegram link nudges delivered by the server:
 *  - [Connect]: prompt to connect Telegram.
 *  - [Start]: prompt to start notifications.
 *  - [None]: no nudge.
 */
enum class TelegramNudge(val wire: String) {
    None("none"),
    Connect("connect"),
    Start("start");

    companion object {
        /**
         * Decode; unknown/missing ⇒ [None].
         */
        fun from(raw: String?): TelegramNudge {
            // Matching trims and ignores case, so " Connect " decodes to Connect. A null value
            // becomes an empty key, which matches no wire value.
            val key = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.wire == key } ?: None
        }
    }
}
