package com.lanvinix.marketpulse.net

/**
 * Telegram connect state as reported by the API.
 */
enum class TelegramStatus(val wire: String) {
    /** No Telegram chat connected — the default for an absent or unknown value. */
    None("NONE"),
    Pending("PENDING"),
    Active("ACTIVE"),
    Error("ERROR"),
    Disabled("DISABLED");

    companion object {
        /** Decode the API field; unknown/missing ⇒ [None]. */
        fun from(raw: String?): TelegramStatus {
            // Matching trims and uppercases, so "active" decodes to Active. A null value becomes
            // an empty key that falls back to None.
            val key = raw?.trim()?.uppercase().orEmpty()
            return entries.firstOrNull { it.wire == key } ?: None
        }
    }
}
