/*
 * Reads one video object into FeedVideo and maps it to the VideoItem domain model. During mapping,
 * publishedAt is converted with Jalali.epochOfIso, and 0 is used when that returns null. The
 * basket and symbols fields are kept on FeedVideo but are not passed to VideoItem.
 */
package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Jalali
import org.json.JSONObject

/** A video as it comes over the wire. */
data class FeedVideo(
    val id: String,
    val title: String,
    val description: String?,
    val videoUrl: String,
    val thumbnail: String?,
    val duration: String?,
    val publishedAt: String,
    val basket: String?, // basket id, when attached to one
    val symbols: List<String>,
    val files: List<AttachedFile> = emptyList(),
) {
    /** Maps to the domain model. */
    fun toVideoItem(): VideoItem = VideoItem(
        id = id,
        title = title,
        description = description,
        videoUrl = videoUrl,
        thumbnail = thumbnail,
        duration = duration,
        publishedAt = Jalali.epochOfIso(publishedAt) ?: 0L,
        files = files,
    )

    companion object {
        /** Parses one video object. */
        fun parse(o: JSONObject): FeedVideo {
            // A missing symbols array yields an empty list, and blank entries are skipped.
            val symbols = buildList {
                o.optJSONArray("symbols")
                    ?.let { a -> for (i in 0 until a.length()) a.optString(i).takeIf(String::isNotBlank)?.let { add(it) } }
            }
            // Only id is required. getString throws when it is absent, and Feed.parse's
            // runCatching then drops this video. The other text fields use optString: blank or
            // "null" becomes null, except videoUrl, which falls back to an empty string.
            return FeedVideo(
                id = o.getString("id"),
                title = o.optString("title"),
                description = o.optString("description").takeIf { it.isNotBlank() && it != "null" },
                videoUrl = o.optString("videoUrl").takeIf { it.isNotBlank() && it != "null" } ?: "",
                thumbnail = o.optString("thumbnail").takeIf { it.isNotBlank() && it != "null" },
                duration = o.optString("duration").takeIf { it.isNotBlank() && it != "null" },
                publishedAt = o.optString("publishedAt"),
                basket = o.optString("basket").takeIf { it.isNotBlank() && it != "null" },
                symbols = symbols,
                files = filesOf(o),
            )
        }
    }
}
