package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.util.Jalali
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

// ─── Helpers ────────────────────────────────────────────────────────────────

private const val OWN_HOST = "ownhost.example"

/**
 * Unrecognised or missing tones fall back to Normal.
 */
private fun toneOf(s: String?): BlockTone = when (s) {
    "success" -> BlockTone.Success
    "danger" -> BlockTone.Danger
    "warn" -> BlockTone.Warn
    "muted" -> BlockTone.Muted
    else -> BlockTone.Normal
}

private fun styleOf(s: String?): ButtonStyle = when (s) {
    "danger" -> ButtonStyle.Danger
    "secondary" -> ButtonStyle.Secondary
    "ghost" -> ButtonStyle.Ghost
    else -> ButtonStyle.Primary
}

/**
 * Matching is case-insensitive, and any unrecognised or missing side defaults to Buy.
 */
private fun sideOf(s: String?): SignalSide = when (s?.lowercase()) {
    "sell" -> SignalSide.Sell
    "watch" -> SignalSide.Watch
    else -> SignalSide.Buy
}

/** Only an explicit `catchup` value maps to [DismissVia.Catchup]; anything
 *  else is treated as an announcement. */
internal fun dismissViaOf(s: String?): DismissVia =
    if (s == "catchup") DismissVia.Catchup else DismissVia.Announcement

// Null-safe JSON accessors: blank or literal "null" strings and NaN numbers read as null.
internal fun JSONObject.str(key: String): String? {
    val s = optString(key)
    // optString gives "" for a missing key and "null" for a JSON null, so both read as absent.
    return if (s.isNullOrBlank() || s == "null") null else s
}

internal fun JSONObject.num(key: String): Double? {
    // optDouble gives NaN for a missing or non-numeric value.
    val d = optDouble(key)
    return if (d.isNaN()) null else d
}

// ─── Block implementation helpers ───────────────────────────────────────────

/** Blocks that carry no content of their own (dividers and spacers). */
fun PopupBlock.isDecorative(): Boolean = when (this) {
    is PopupBlock.Divider, is PopupBlock.Spacer -> true
    else -> false
}

/** Filter blocks down to what should actually paint: drop past-due
 *  countdowns whose [PopupBlock.Countdown.expiredText] is null (no fallback
 *  to show). A null list yields an empty one. */
fun visibleBlocks(blocks: List<PopupBlock>?, nowMs: Long): List<PopupBlock> =
    blocks.orEmpty().filter { block ->
        block !is PopupBlock.Countdown ||
            block.expiredText != null ||
            block.endsAtMs > nowMs
    }

// ─── Block parser ───────────────────────────────────────────────────────────

/** Parse a single popup `blocks[]` entry into a typed block, or null to drop it.
 *   1. Missing `type` or `alt` → null (drop).
 *   2. Unknown `type` → `Unknown` placeholder carrying the alt text.
 *   3. Known type whose required fields are missing or invalid (e.g. a
 *      `button` without a parseable action, a `countdown` with an unparseable
 *      `endsAt`, a `web` block outside the own https host) → `Unknown`. */
internal fun parseBlock(o: JSONObject): PopupBlock? {
    val type = o.str("type") ?: return null
    val alt = o.str("alt") ?: return null
    // Built once here and returned by every fallback path below.
    val unknown = PopupBlock.Unknown(alt, type)
    return when (type) {
        "heading" -> {
            val text = o.str("text") ?: return unknown
            // Only levels 1 and 3 are kept. Anything else becomes 2, e.g. 4 → 2, and 3.9 truncates
            // to 3.
            val level = o.num("level")?.toInt()?.takeIf { it == 1 || it == 3 } ?: 2
            PopupBlock.Heading(alt, text, level)
        }
        "paragraph" -> {
            val text = o.str("text") ?: return unknown
            PopupBlock.Paragraph(alt, text, toneOf(o.str("tone")))
        }
        "list" -> {
            val arr = o.optJSONArray("items") ?: return unknown
            val items = (0 until arr.length())
                .map { arr.optString(it) }
                .filter { it.isNotBlank() && it != "null" }
            if (items.isEmpty()) return unknown
            PopupBlock.Bullets(alt, items, ordered = o.optBoolean("ordered", false))
        }
        "keyValue" -> {
            val arr = o.optJSONArray("rows") ?: return unknown
            val rows = (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                val label = r.str("label").orEmpty()
                val value = r.str("value").orEmpty()
                // A row is kept if either its label or its value is non-blank.
                if (label.isBlank() && value.isBlank()) null
                else KeyValueRow(label, value, r.str("unit"), toneOf(r.str("tone")))
            }
            if (rows.isEmpty()) return unknown
            PopupBlock.KeyValue(alt, rows)
        }
        "divider" -> PopupBlock.Divider(alt)
        "button" -> {
            val action = PopupAction.parse(o.optJSONObject("action"))
                ?: return unknown
            PopupBlock.Button(alt, action, styleOf(o.str("style")))
        }
        "signal" -> {
            val symbol = o.str("symbol") ?: return unknown
            PopupBlock.Signal(
                alt = alt,
                symbol = symbol,
                side = sideOf(o.str("side")),
                basket = o.str("basket")?.uppercase(),
                itemId = o.str("itemId"),
                price = o.num("price"),
                priceUnit = o.str("priceUnit").orEmpty().ifBlank { "ریال" },
                amount = o.num("amount"),
                amountUnit = o.str("amountUnit").orEmpty().ifBlank { "تومان" },
                entryLow = o.num("entryLow"),
                entryHigh = o.num("entryHigh"),
                weightPercent = o.num("weightPercent"),
                soldPercent = o.num("soldPercent"),
                basketCapital = o.num("basketCapital"),
                basketCapitalUnit = o.str("basketCapitalUnit").orEmpty().ifBlank { "تومان" },
                at = o.str("at"),
            )
        }
        "spacer" -> PopupBlock.Spacer(alt, size = o.str("size").orEmpty().ifBlank { "md" })
        "web" -> {
            // same-origin https only — fail closed.
            val url = o.str("url")?.takeIf { isOwnHttpsUrl(it) } ?: return unknown
            // Height is clamped, e.g. 50 → 120 and 5000 → 2000. An absent height stays null.
            PopupBlock.Web(alt, url, o.num("height")?.toInt()?.coerceIn(120, 2000))
        }
        "tile" -> {
            val title = o.str("title") ?: return unknown
            val action = PopupAction.parse(o.optJSONObject("action")) ?: return unknown
            PopupBlock.Tile(alt, title, o.str("subtitle"), o.str("icon"),
                o.num("badge")?.toInt()?.takeIf { it > 0 }, action)
        }
        "image" -> {
            val path = o.str("path") ?: return unknown
            // A zero or negative ratio becomes null.
            PopupBlock.Image(alt, path, o.num("ratio")?.takeIf { it > 0 })
        }
        "video" -> {
            val vid = o.str("videoId")
            val url = o.str("url")
            // At least one of videoId or url must be present.
            if (vid == null && url == null) return unknown
            PopupBlock.Video(alt, vid, url, o.str("title"), o.str("thumbnail"), o.num("duration"))
        }
        "countdown" -> {
            val ends = Jalali.epochOfIso(o.str("endsAt")) ?: return unknown
            PopupBlock.Countdown(alt, ends, o.str("label"), o.str("expiredText"))
        }
        else -> unknown
    }
}

// ─── Action URL allowlist ───────────────────────────────────────────────────

/** `https` AND host is exactly [OWN_HOST] or a `*.${OWN_HOST}` subdomain.
 *
 *  The authority is cut at the first `/ ? # \` before parsing, then rejected
 *  if the parsed URI carries userinfo or its raw authority differs from the
 *  cut text. The host is compared case-insensitively. */
fun isOwnHttpsUrl(raw: String): Boolean {
    if (!raw.startsWith("https://")) return false
    var rest = raw.substring("https://".length)
    // The authority ends at the first of these characters, so nothing after a slash, query,
    // fragment or backslash can be read as part of the host.
    val truncateAt = rest.indexOfFirst { it == '/' || it == '?' || it == '#' || it == '\\' }
    if (truncateAt >= 0) rest = rest.substring(0, truncateAt)
    if (rest.isEmpty()) return false
    // The trailing slash makes this parse as a server URL. Any parse failure means rejection.
    val candidate = try { URI("https://$rest/") } catch (_: Throwable) { return false }
    if (candidate.rawUserInfo != null || candidate.rawAuthority != rest) return false
    // Host is null when the authority is not a valid server name, and that is rejected too.
    val h = candidate.host?.lowercase() ?: return false
    // The leading dot requires a real subdomain, so "xownhost.example" fails.
    return h == OWN_HOST || h.endsWith(".$OWN_HOST")
}

/** Parse `blocks[]` from a popup (or catchup-card) JSON, dropping only the
 *  individual blocks that fail their own validation. */
fun parseBlockArray(arr: JSONArray?): List<PopupBlock> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        // Any exception thrown while parsing drops only that block.
        runCatching { parseBlock(o) }.getOrNull()
    }
}
