/*
 * Turns one API JSON snapshot into a Feed holding user flags, quote items, market voices and
 * videos. Each list is built entry by entry inside runCatching, so a malformed entry is dropped
 * and the rest of the snapshot still parses. Quote items are then reordered by quotePriorityOf.
 * The helpers imagePathsOf and filesOf read shared array shapes, and FeedVideo.parse calls filesOf
 * for its attachments.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONObject

const val DOCS_PREFIX = "/uploads/docs/"

/** A full feed snapshot served by the API. */
data class Feed(
    val version: String,
    val userName: String?,
    val userPhone: String?,
    val isAdmin: Boolean,
    val isPublisher: Boolean,
    val items: List<FeedItem>,
    val voices: List<MarketVoiceItem>,
    val videos: List<FeedVideo> = emptyList(),
) {
    companion object {
        fun parse(o: JSONObject): Feed {
            val user = o.optJSONObject("user")
            val rawItems = o.optJSONArray("items")
            val rawVoices = o.optJSONArray("voices")
            val rawVideos = o.optJSONArray("videos")
            return Feed(
                version = o.optString("version"),
                userName = user?.optString("name")?.takeIf { it.isNotBlank() && it != "null" },
                userPhone = user?.optString("phone")?.takeIf { it.isNotBlank() },
                isAdmin = user?.optBoolean("isAdmin") ?: false,
                isPublisher = o.optBoolean("isPublisher"),
                items = buildList {
                    // A non-object entry or a parse exception aborts only that entry's add, so the
                    // resulting list can be shorter than the JSON array.
                    rawItems?.let { a ->
                        for (i in 0 until a.length()) runCatching { add(FeedItem.parse(a.getJSONObject(i))) }
                    }
                }.sortedBy { quotePriorityOf(it.status) }, // bought quotes first, then watchlist, then sold
                voices = buildList {
                    rawVoices?.let { a ->
                        for (i in 0 until a.length()) runCatching { add(MarketVoiceItem.parse(a.getJSONObject(i))) }
                    }
                },
                videos = buildList {
                    rawVideos?.let { a ->
                        for (i in 0 until a.length()) runCatching { add(FeedVideo.parse(a.getJSONObject(i))) }
                    }
                },
            )
        }
    }
}

/** Non-blank image paths of an object's `imagePaths` array. */
internal fun imagePathsOf(o: JSONObject): List<String> {
    val a = o.optJSONArray("imagePaths") ?: return emptyList()
    return buildList {
        for (i in 0 until a.length()) {
            val s = a.optString(i)
            // Blank strings and the literal "null" are skipped, so a missing or null element never
            // appears as a path.
            if (s.isNotBlank() && s != "null") add(s)
        }
    }
}

/** Attached files of an object's `files` array; only entries stored under [DOCS_PREFIX] are kept. */
internal fun filesOf(o: JSONObject): List<AttachedFile> {
    val a = o.optJSONArray("files") ?: return emptyList()
    return buildList {
        for (i in 0 until a.length()) {
            val f = a.optJSONObject(i) ?: continue
            val path = f.optString("path").trim()
            // After trimming, the path must start with DOCS_PREFIX and have at least one character
            // after it: "/uploads/docs/" alone is rejected, while "/uploads/docs/a.pdf" is kept.
            if (!path.startsWith(DOCS_PREFIX) || path.length <= DOCS_PREFIX.length) continue
            // Without a usable name, the display name falls back to the last path segment, e.g.
            // "a.pdf".
            val name = f.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: path.substringAfterLast('/')
            // A missing size becomes 0, and a negative one is clamped to 0.
            add(AttachedFile(path, name, f.optLong("size", 0L).coerceAtLeast(0L), f.optString("at")))
        }
    }
}

/**
 * The when has no else branch, so adding an ItemStatus value will not compile until it is given a
 * rank here.
 */
internal fun quotePriorityOf(status: ItemStatus): Int = when (status) {
    ItemStatus.Bought -> 0
    ItemStatus.Watchlist -> 1
    ItemStatus.Sold -> 2
}
