package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * A full ticket thread: { id, subject, status, createdAt, messages: [ ... ] }. Attachments are NOT
 * in the message objects; they arrive flat as `attachments: [ { messageId, filePath, fileName, fileSize } ]`
 * and are attached to their message (or, when `messageId` is null, to the opening message).
 */
data class TicketThread(
    val id: String,
    val subject: String,
    val status: String,
    val createdAt: String,
    val messages: List<TicketMessage>,
) {
    /** Whether the ticket is closed. */
    val isClosed: Boolean get() = status == "CLOSED"

    /** The status label (reuses [TicketSummary] so the mapping stays in one place). */
    val statusLabel: String get() = TicketSummary(id, subject, status, createdAt, createdAt).statusLabel

    companion object {
        /** messageId (null = ticket-level) → files. */
        private fun attachmentsOf(o: JSONObject): Map<String?, MutableList<AttachedFile>> {
            val arr = o.optJSONArray("attachments") ?: return emptyMap()
            val out = LinkedHashMap<String?, MutableList<AttachedFile>>()
            for (i in 0 until arr.length()) {
                val a = arr.optJSONObject(i) ?: continue
                val raw = a.optString("filePath").trim()
                // Only a site-relative upload path is accepted; an absolute/foreign-host path is rejected.
                if (!raw.startsWith("/uploads/tickets/") || raw.length <= 17) continue
                // optString returns the text "null" for a JSON null, so that text is treated like
                // a blank name and the last path segment is used instead.
                val name = a.optString("fileName").takeIf { it.isNotBlank() && it != "null" }
                    ?: raw.substringAfterLast('/')
                // A blank, missing or null messageId lands under the null key, which marks a
                // ticket-level file.
                val mid = a.optString("messageId").takeIf { it.isNotBlank() && it != "null" }
                out.getOrPut(mid) { ArrayList() }.add(
                    AttachedFile(raw, name, a.optLong("fileSize", 0L).coerceAtLeast(0L), "")
                )
            }
            return out
        }

        fun from(o: JSONObject): TicketThread {
            val msgs = o.optJSONArray("messages")
            val atts = attachmentsOf(o)
            // Ticket-level attachments (messageId null) belong to the opening message.
            val base = atts[null] ?: emptyList()
            val list = buildList {
                var first = true
                for (i in 0 until (msgs?.length() ?: 0)) {
                    // Entries that are not objects are skipped before `first` is cleared, so the
                    // ticket-level files go to the first real message.
                    val m = msgs?.optJSONObject(i) ?: continue
                    val message = TicketMessage.from(m)
                    val mine = atts[message.id] ?: emptyList()
                    // Ticket-level files come before the opening message's own files. With no
                    // messages they are dropped, as are files whose messageId matches no message.
                    val files = if (first) base + mine else mine
                    // The message is only copied when it gains files.
                    add(if (files.isEmpty()) message else message.copy(files = files))
                    first = false
                }
            }
            return TicketThread(
                id = o.optString("id"),
                subject = o.optString("subject"),
                status = o.optString("status"),
                createdAt = o.optString("createdAt"),
                messages = list,
            )
        }
    }
}
