/*
 * Builds one ticket preview row from JSON; the Persian status label and closed flag come from
 * exact, case-sensitive matches on the raw status string.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * A single ticket in the preview list.
 */
data class TicketSummary(
    val id: String,
    val subject: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
) {
    /** Status display label in Persian. */
    val statusLabel: String
        get() = when (status) {
            "OPEN" -> "باز"
            "ANSWERED" -> "پاسخ داده شد"
            "IN_PROGRESS" -> "در حال بررسی"
            "CLOSED" -> "بسته شده"
            else -> status
        }

    /** True when ticket is closed. */
    val isClosed: Boolean
        get() = status == "CLOSED"

    companion object {
        /**
         * Missing keys read as empty strings via optString, so an unknown or empty status shows
         * unchanged as its own label.
         */
        fun from(o: JSONObject) = TicketSummary(
            id = o.optString("id"),
            subject = o.optString("subject"),
            status = o.optString("status"),
            createdAt = o.optString("createdAt"),
            updatedAt = o.optString("updatedAt"),
        )
    }
}
