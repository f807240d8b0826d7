/*
 * Turns a JSON response's "data" object into daily and VIP video lists, lock flags and daily
 * previews. In parse, each list is read through a local helper that skips entries that are not
 * objects and items VideoItem.parse rejects. The previews helper keeps only objects with a
 * non-blank id.
 */
package com.lanvinix.marketpulse.net

import org.json.JSONArray
import org.json.JSONObject

data class VideoLists(
    val daily: List<VideoItem>,
    val vip: List<VideoItem>,
    /** ویدیوهای VIP قفل‌اند؟ */
    val vipLocked: Boolean,
    /** روزآمدیِ امروز قفل است؟ */
    val dailyLocked: Boolean = false,
    val dailyVia: String? = null,
    /** پیش‌نمایش ویدیوهای روزانه. */
    val dailyPreview: List<VideoPreview> = emptyList(),
) {
    companion object {
        /**
         * Fallback when "data" is missing: both lists are empty and VIP is locked, which matches
         * the default used when vipLocked is absent.
         */
        val Empty: VideoLists = VideoLists(emptyList(), emptyList(), true)

        /** فیلدهای data.{daily,vip,vipLocked,dailyLocked,dailyVia,dailyPreview} را می‌خواند. */
        fun parse(o: JSONObject): VideoLists {
            val d = o.optJSONObject("data") ?: return Empty
            fun list(key: String): List<VideoItem> {
                val a = d.optJSONArray(key) ?: return emptyList()
                return buildList {
                    for (i in 0 until a.length()) {
                        val vo = a.optJSONObject(i) ?: continue
                        VideoItem.parse(vo)?.let(::add)
                    }
                }
            }
            // اگر vipLocked نیامده باشد، VIP قفل فرض می‌شود.
            return VideoLists(
                list("daily"),
                list("vip"),
                vipLocked = d.optBoolean("vipLocked", true),
                dailyLocked = d.optBoolean("dailyLocked", false),
                dailyVia = d.optString("dailyVia").ifBlank { null }?.takeIf { it != "null" },
                dailyPreview = previews(d.optJSONArray("dailyPreview")),
            )
        }

        private fun previews(arr: JSONArray?): List<VideoPreview> {
            return buildList {
                if (arr != null) for (i in 0 until arr.length()) {
                    val x = arr.optJSONObject(i) ?: continue
                    val id = x.optString("id")
                    if (id.isBlank()) continue
                    add(
                        VideoPreview(
                            id = id,
                            title = x.optString("title").ifBlank { "بدون عنوان" },
                            thumbnail = x.optString("thumbnail").ifBlank { null }?.takeIf { it != "null" },
                            duration = x.optString("duration").ifBlank { null }?.takeIf { it != "null" },
                            publishedAt = x.optLong("publishedAt", 0L),
                        )
                    )
                }
            }
        }
    }
}
