package com.lanvinix.marketpulse.net

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * A snapshot of the panel's dynamic UI config, parsed offline here.
 *
 * `dims`/`dark`/`light` carry only the keys whose values were valid (invalid ones dropped);
 * `slots` carries popup block lists.
 *
 * A blank, malformed or unparseable document yields `null`.
 */
data class UiConfig(
    /** Document engine version; defaults to [ENGINE] when absent. */
    val engine: Int,
    val version: String,
    /** Optional global font-scale multiplier. */
    val fontScale: Double?,
    /** Dimension keys that were present and numeric. */
    val dims: Map<String, Double>,
    /** Dark-theme colour keys (ARGB) that were present and valid. */
    val darkColors: Map<String, Color>,
    /** Light-theme colour keys (ARGB) that were present and valid. */
    val lightColors: Map<String, Color>,
    /** slotId → popup blocks (only non-empty lists). */
    val slots: Map<String, List<PopupBlock>>,
) {
    companion object {
        const val ENGINE = 1

        /** The degraded config: everything falls back to defaults. The safe baseline. */
        val EMPTY = UiConfig(
            engine = ENGINE,
            version = "",
            fontScale = null,
            dims = emptyMap(),
            darkColors = emptyMap(),
            lightColors = emptyMap(),
            slots = emptyMap(),
        )

        /**
         * Parse a raw config body. Returns `null` for blank/invalid JSON. Unknown keys are ignored.
         */
        fun parse(raw: String?): UiConfig? {
            if (raw.isNullOrBlank()) return null
            // The JSONObject constructor throws on malformed text, and runCatching turns that into
            // null.
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            return parse(json)
        }

        /** Parse a config from an already-decoded object, or `null` if it is null or fails to parse. */
        fun parse(json: JSONObject?): UiConfig? {
            return runCatching {
                // This return leaves parse itself, because runCatching is inline.
                if (json == null) return null
                val theme = json.optJSONObject("theme")
                // Any other exception while building the config also yields null rather than a
                // partial config.
                UiConfig(
                    engine = json.optInt("engine", ENGINE),
                    version = json.optString("version").orEmpty(),
                    fontScale = theme?.optDouble("fontScale")?.takeUnless { it.isNaN() },
                    dims = numMap(theme?.optJSONObject("dims")),
                    darkColors = colorMap(theme?.optJSONObject("dark")),
                    lightColors = colorMap(theme?.optJSONObject("light")),
                    slots = slotMap(json.optJSONObject("slots")),
                )
            }.getOrNull()
        }

        private fun numMap(o: JSONObject?): Map<String, Double> {
            if (o == null) return emptyMap()
            val out = LinkedHashMap<String, Double>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val value = o.optDouble(k)
                // NaN means the value was absent or not numeric, so that key is left out of the
                // map rather than stored.
                if (!value.isNaN()) out[k] = value
            }
            return out
        }

        private fun colorMap(o: JSONObject?): Map<String, Color> {
            if (o == null) return emptyMap()
            val out = LinkedHashMap<String, Color>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                parseColor(o.optString(k))?.let { out[k] = it }
            }
            return out
        }

        private fun slotMap(o: JSONObject?): Map<String, List<PopupBlock>> {
            if (o == null) return emptyMap()
            val out = LinkedHashMap<String, List<PopupBlock>>()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val blocks = parseBlockArray(o.optJSONArray(k))
                if (blocks.isNotEmpty()) out[k] = blocks // empty list == no render
            }
            return out
        }

        /**
         * Strict colour parser. Accepts `#RRGGBB` / `RRGGBB` / `#AARRGGBB` / `AARRGGBB`.
         * Anything else → `null` (no CSS functions, no names). 3/4-digit shorthand
         * (`#abc`) is rejected.
         */
        fun parseColor(raw: String?): Color? {
            val s = raw?.trim()?.removePrefix("#") ?: return null
            // The length is checked first, so shorthand such as "abc" is rejected before any
            // parsing.
            if (s.length != 6 && s.length != 8) return null
            // toLongOrNull would accept a leading '+' or '-', so every character must be a hex
            // digit.
            if (!s.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
            // For example, "ff0000" becomes 0xFFFF0000, which is opaque red, while "80ff0000"
            // keeps its 0x80 alpha.
            val value = s.toLongOrNull(16) ?: return null
            // 6 digits are RGB (force opaque alpha); 8 digits are AARRGGBB.
            return Color(if (s.length == 6) value or 0xFF000000L else value)
        }
    }
}
