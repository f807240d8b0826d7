/*
 * Turns one JSON object into an immutable voice entry, mapping missing or JSON-null fields to
 * Kotlin nulls or empty lists. The has flags then tell callers which content is present.
 */
package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import org.json.JSONObject

data class MarketVoiceItem(
    val id: String,
    val text: String?,
    val voicePath: String?,
    val voiceDuration: Double?,
    val voiceBars: List<Int>,
    val createdAt: String,
    val imagePaths: List<String> = emptyList(),
    val files: List<AttachedFile> = emptyList(),
    val textEntities: List<TextEntity> = emptyList(),
) {
    /**
     * A blank path counts as no voice, even when built without parse.
     */
    val hasVoice get() = !voicePath.isNullOrBlank()
    val hasImages get() = imagePaths.isNotEmpty()
    val hasFiles get() = files.isNotEmpty()

    companion object {
        // getString throws when "id" is missing, so that record fails to parse; every other field
        // is optional.
        fun parse(o: JSONObject): MarketVoiceItem {
            val barsArr = o.optJSONArray("voiceBars")
            // optString gives "" for a missing key and "null" for a JSON null, so both become
            // null.
            val text = o.optString("text").let { if (it.isNullOrBlank() || it == "null") null else it }
            // optDouble gives NaN when the value is absent or not a number, which becomes null;
            // bars that are not numbers read as 0.
            return MarketVoiceItem(
                id = o.getString("id"),
                text = text,
                textEntities = Rich.parse(text, o.optJSONArray("textEntities")),
                voicePath = o.optString("voicePath").let { if (it.isNullOrBlank() || it == "null") null else it },
                voiceDuration = if (o.optDouble("voiceDuration").isNaN()) null else o.optDouble("voiceDuration"),
                voiceBars = buildList { if (barsArr != null) for (i in 0 until barsArr.length()) add(barsArr.optInt(i)) },
                createdAt = o.optString("createdAt"),
                imagePaths = imagePathsOf(o),
                files = filesOf(o),
            )
        }
    }
}
