/*
 * Reads an announcement from a JSON response and turns it into a popup. Call parse on the response
 * root first, then toPopup copies the fields into a PopupDto with fixed constants in its remaining
 * slots.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val audience: String,
    val createdAt: String
) {
    /**
     * Every announcement popup gets the same "MESSAGE" string, the number 50 and Announcement
     * dismissal.
     */
    fun toPopup(): PopupDto = PopupDto(
        id,
        title,
        body,
        audience,
        createdAt,
        "MESSAGE",
        50,
        null,
        DismissVia.Announcement,
        null
    )

    companion object {
        /** pure: parse the `data.announcement` block (missing block, blank id or blank title+body → null). */
        fun parse(root: JSONObject): Announcement? {
            val a = root.optJSONObject("data")?.optJSONObject("announcement") ?: return null
            // optString returns an empty string for a missing key, so a missing id rejects the
            // block.
            val id = a.optString("id").trim()
            if (id.isBlank()) return null
            val title = a.optString("title").trim()
            val body = a.optString("body").trim()
            if (title.isBlank() && body.isBlank()) return null
            // A blank audience falls back to ALL, and createdAt is kept untrimmed.
            return Announcement(
                id,
                title,
                body,
                a.optString("audience").ifBlank { "ALL" },
                a.optString("createdAt")
            )
        }
    }
}
