package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * One message in a ticket conversation. [isStaff] indicates if the message
 * is from support or the customer.
 */
data class TicketMessage(
    val id: String,
    val text: String,
    val isStaff: Boolean,
    /** Author display name from `user.name` (null when `user` is missing or the name is blank). */
    val authorName: String?,
    val createdAt: String,
    /** File attachments on this message; empty when none. */
    val files: List<AttachedFile> = emptyList(),
) {
    companion object {
        /**
         * Missing string keys give "" rather than null. A missing `isStaff` reads as false, so the
         * message counts as the customer's. A whitespace-only name becomes null.
         */
        fun from(o: JSONObject) = TicketMessage(
            id = o.optString("id"),
            text = o.optString("message"),
            isStaff = o.optBoolean("isStaff"),
            authorName = o.optJSONObject("user")?.takeIf { !it.isNull("name") }?.optString("name")?.takeIf { it.isNotBlank() },
            createdAt = o.optString("createdAt"),
        )
    }
}
