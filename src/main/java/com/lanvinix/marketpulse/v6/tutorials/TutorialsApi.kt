/*
 * Fetches the tutorial library from the app API in one GET request and turns the JSON envelope
 * into typed categories and tutorials. list performs the request and passes the response root to
 * parse, returning the parsed Listing paired with the raw response text. parse skips each
 * malformed category or item row on its own instead of failing the whole listing. The private str
 * helper treats absent, JSON-null, blank and literal "null" values alike.
 */
package com.lanvinix.marketpulse.v6.tutorials

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.videoFilesOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Video tutorials: GET /api/app/tutorials — one request returning the whole
 * library (`{categories:[{key,title,titleEn},…],
 * items:[{id,title,description,category(key),url,thumbnail,durationSec,
 * updatedAt},…]}`).
 */
object TutorialsApi {

    data class Tutorial(
        val id: String,
        val title: String,
        val description: String,
        val category: String,
        val url: String,
        val thumbnail: String?, // site-relative path or https URL
        val durationSec: Int?,
        val updatedAt: Long,
        val files: List<AttachedFile> = emptyList(),
    )

    data class Category(val key: String, val title: String, val titleEn: String)

    data class Listing(val categories: List<Category>, val items: List<Tutorial>) {
        companion object {
            val Empty = Listing(emptyList(), emptyList())
        }
    }

    const val BOT = "bot"

    /**
     * Errors pass through unchanged; on success the second element is the whole response root
     * serialized, not only its data object.
     */
    suspend fun list(context: Context): Api.Result<Pair<Listing, String>> =
        when (val r = Api.request(context, "GET", "/api/app/tutorials")) {
            is Api.Result.Ok -> Api.Result.Ok(parse(r.data) to r.data.toString())
            is Api.Result.Err -> r
        }

    fun parse(root: JSONObject): Listing {
        // A response without a data object yields no categories and no items rather than an error.
        val d = root.optJSONObject("data") ?: return Listing.Empty
        val cats = d.optJSONArray("categories") ?: JSONArray()
        val itemsA = d.optJSONArray("items") ?: JSONArray()
        val categories = buildList {
            for (i in 0 until cats.length()) {
                val o = cats.optJSONObject(i) ?: continue
                val key = o.str("key") ?: continue
                // Title falls back to the key, and titleEn to the resolved title, so {"key":"a"}
                // becomes Category("a","a","a").
                val title = o.str("title") ?: key
                add(Category(key, title, o.str("titleEn") ?: title))
            }
        }
        val items = buildList {
            for (i in 0 until itemsA.length()) {
                val o = itemsA.optJSONObject(i) ?: continue
                val id = o.str("id") ?: continue
                val url = o.str("url") ?: continue
                // One garbage row never kills the screen.
                if (!(url.startsWith("https://") || url.startsWith("http://") ||
                        url.startsWith("/"))) continue
                add(
                    Tutorial(
                        id = id,
                        title = o.str("title").orEmpty(),
                        description = o.str("description").orEmpty(),
                        category = o.str("category") ?: "general",
                        url = url,
                        thumbnail = o.str("thumbnail")?.takeIf {
                            // Thumbnails accept only site paths or https, unlike url, which also
                            // allows http; anything else becomes null.
                            it.startsWith("/") || it.startsWith("https://")
                        },
                        durationSec = if (o.has("durationSec") && !o.isNull("durationSec"))
                            o.optInt("durationSec").takeIf { it > 0 } else null,
                        updatedAt = o.optLong("updatedAt", 0L),
                        files = videoFilesOf(o),
                    )
                )
            }
        }
        return Listing(categories, items)
    }

    private fun JSONObject.str(k: String): String? {
        if (!has(k) || isNull(k)) return null
        val s = optString(k).trim()
        // Trimming first means "  null " is also rejected.
        return s.takeIf { it.isNotEmpty() && it != "null" }
    }
}
