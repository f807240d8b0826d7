package com.lanvinix.marketpulse.net

import java.net.URL
import org.json.JSONObject

/** One video entry. */
data class VideoItem(
    val id: String,
    val title: String,
    val description: String?,
    val videoUrl: String,
    val thumbnail: String?,
    val duration: String?,
    val publishedAt: Long,
    val files: List<AttachedFile> = emptyList(),
    val symbols: List<String> = emptyList(),
) {
    /**
     * Absolute playable URL. Relative paths are resolved against our origin;
     * full URLs are kept untouched.
     */
    val playableUrl: String
        get() = HostOverride.rewrite(if (videoUrl.startsWith("http")) {
            // Any string starting with "http" is returned unchanged, plain http included.
            videoUrl
        } else {
            "https://www.marketpulse.example$videoUrl"
        })

    /**
     * True for relative URLs and for https URLs on our own host; only those
     * get the Authorization header.
     */
    val needsAuthHeader: Boolean
        get() = !videoUrl.startsWith("http") || runCatching {
            // A malformed URL throws, and runCatching turns that into false, so no header is sent.
            // Plain http on our host also gets none.
            val h = URL(videoUrl)
            h.protocol == "https" && Endpoints.isOurHost(h.host)
        }.getOrDefault(false)

    companion object {
        fun parse(o: JSONObject): VideoItem? {
            val id = o.optString("id")
            val url = o.optString("videoUrl")
            // optString returns "" for a missing key, so a row without an id or videoUrl is
            // skipped.
            if (id.isBlank() || url.isBlank() || o.isNull("id") || o.isNull("videoUrl")) return null
            return VideoItem(
                id = id,
                title = o.optString("title").ifBlank { "بدون عنوان" },
                description = o.optString("description").takeIf { it.isNotBlank() && it != "null" },
                videoUrl = url,
                thumbnail = o.optString("thumbnail").takeIf { it.isNotBlank() && it != "null" },
                duration = o.optString("duration").takeIf { it.isNotBlank() && it != "null" },
                publishedAt = o.optLong("publishedAt", 0L),
                files = videoFilesOf(o),
                symbols = videoSymbolsOf(o),
            )
        }
    }
}
