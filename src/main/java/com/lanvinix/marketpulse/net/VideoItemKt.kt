@file:JvmName("VideoItemKt")

package com.lanvinix.marketpulse.net

import org.json.JSONObject

/**
 * Attachments on a video row (`files[]`). Keeps only paths under
 * `/uploads/docs/` and tolerates payloads without a `files` key (empty list).
 */
fun videoFilesOf(o: JSONObject): List<AttachedFile> {
    val arr = o.optJSONArray("files") ?: return emptyList()
    val out = mutableListOf<AttachedFile>()
    for (i in 0 until arr.length()) {
        val f = arr.optJSONObject(i) ?: continue
        val path = f.optString("path").trim()
        // The length check rejects the bare prefix with no file name after it.
        if (!path.startsWith("/uploads/docs/") || path.length <= "/uploads/docs/".length) continue
        out += AttachedFile(
            path = path,
            name = f.optString("name").takeIf { it.isNotBlank() && it != "null" }
                ?: path.substringAfterLast('/'),
            sizeBytes = f.optLong("size", 0L).coerceAtLeast(0L),
            at = f.optString("at"),
        )
    }
    return out
}

/**
 * Ticker symbols on a video row (`symbols[]`), trimmed and de-duplicated.
 * Always a list; empty when the key is absent.
 */
internal fun videoSymbolsOf(o: JSONObject): List<String> {
    val arr = o.optJSONArray("symbols") ?: return emptyList()
    val out = mutableListOf<String>()
    for (i in 0 until arr.length()) {
        val s = arr.optString(i).trim()
        // De-duplication is case-sensitive and keeps the first occurrence in its original order.
        if (s.isNotEmpty() && s != "null" && s !in out) out += s
    }
    return out
}
