/*
 * Turns one JSON popup row into a PopupDto, or null when it has no id or no content. Defaults fill
 * in a missing audience, kind and priority. ackUpTo then reads the kept blocks to find the first
 * button with the ack verb.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * Wire shape of a popup row. Most fields are optional.
 */
data class PopupDto(
    val id: String,
    val title: String,
    val body: String,
    val audience: String,
    val createdAt: String,
    val kind: String,
    val priority: Int,
    val blocks: List<PopupBlock>?,
    val dismissVia: DismissVia,
    val repeatAfterHours: Int?,
) {
    /**
     * Returns the `upTo` payload value of the first button whose verb is
     * `ack`, or null if there is none.
     */
    fun ackUpTo(): String? {
        val bs = blocks ?: return null
        for (b in bs) {
            if (b is PopupBlock.Button && b.action.verb == "ack") {
                // Returns at the first ack button even if its payload has no upTo, so later ack
                // buttons are never checked.
                return b.action.payload["upTo"]
            }
        }
        return null
    }

    companion object {
        /**
         * A row is kept only with an id and either a kept block list or a non-blank title or body.
         */
        fun parse(o: JSONObject): PopupDto? {
            val id = o.str("id") ?: return null
            val title = o.optString("title").trim()
            val body = o.optString("body").trim()

            val blocksJson = o.optJSONArray("blocks")
            // The list becomes null when nothing parses or every parsed block is decorative, so a
            // lone decorative block counts as no blocks.
            val blocks = blocksJson
                ?.let { ja ->
                    (0 until ja.length()).mapNotNull { i ->
                        val bj = ja.optJSONObject(i) ?: return@mapNotNull null
                        // One throwing block is dropped alone instead of rejecting the whole
                        // popup.
                        runCatching { parseBlock(bj) }.getOrNull()
                    }
                }
                ?.takeIf { list -> list.isNotEmpty() && list.any { !it.isDecorative() } }

            // Reject obviously empty placeholders.
            if (blocks == null && title.isBlank() && body.isBlank()) return null

            return PopupDto(
                id = id,
                title = title,
                body = body,
                audience = o.str("audience") ?: "ALL",
                createdAt = o.optString("createdAt"),
                kind = o.str("kind") ?: "MESSAGE",
                priority = o.num("priority")?.toInt() ?: 50,
                blocks = blocks,
                dismissVia = dismissViaOf(o.str("dismissVia")),
                repeatAfterHours = o.num("repeatAfterHours")?.toInt(),
            )
        }
    }
}
