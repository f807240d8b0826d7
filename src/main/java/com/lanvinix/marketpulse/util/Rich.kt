/*
 * Converts formatting spans to and from JSON, cleans and merges them against a string, edits them
 * as the user styles a selection or changes the text, detects bare links, and renders a range of
 * text into a Compose AnnotatedString. Most editing paths end in normalize, so its clamping,
 * per-type merging, sorting and cap define what a valid span list looks like elsewhere. Link
 * targets go through safeUrl before they are kept in a normalized list or opened, while @usernames
 * are turned directly into an https address. The object keeps no mutable state.
 */
package com.lanvinix.marketpulse.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.lanvinix.marketpulse.v6.channel.ChatLinks
import java.util.TreeSet
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object Rich {

    private const val TAG = "RichText"

    /** حداکثر تعداد بازه‌ها پس از نرمال‌سازی. */
    const val MAX_ENTITIES = 200

    /**
     * Style with no attribute set; annotate compares each run's style to it and adds no span when
     * they are equal.
     */
    private val PLAIN = SpanStyle()

    /** بازه‌ها را از آرایهٔ JSON می‌خواند؛ حداکثر ۴۰۰ آیتم بررسی می‌شود. */
    fun parse(text: String?, arr: JSONArray?): List<TextEntity> {
        if (text.isNullOrEmpty() || arr == null) return emptyList()
        return try {
            val out = ArrayList<TextEntity>()
            val n = min(arr.length(), 400)
            for (i in 0 until n) {
                val o = arr.optJSONObject(i) ?: continue
                // Items that are not objects, have a type EntityType.of does not know, or lack a
                // whole-number offset or length are skipped one by one, so one bad item does not
                // drop the rest.
                val type = EntityType.of(o.optString("type")) ?: continue
                val offset = intOf(o, "offset") ?: continue
                val length = intOf(o, "length") ?: continue
                // Only Link spans carry a url; normalize later drops any link whose url safeUrl
                // rejects, including an empty one.
                val url = if (type == EntityType.Link) o.optString("url") else null
                out.add(TextEntity(type, offset, length, url))
            }
            // Offsets here may be negative, past the end or overlapping; normalize clamps, merges
            // and caps them before the caller sees the list.
            normalize(text, out)
        } catch (e: Exception) {
            // Any exception yields an empty list, so a malformed payload shows the text
            // unformatted instead of failing.
            Log.w(TAG, "بازه‌های قالب خوانده نشد", e)
            emptyList()
        }
    }

    /** تبدیل بازه‌ها به آرایهٔ JSON. */
    fun toJson(list: List<TextEntity>): JSONArray {
        val a = JSONArray()
        for (e in list) {
            // Spans are written in list order without normalizing; a url is written only for a
            // Link that has one.
            val o = JSONObject().put("type", e.type.wire).put("offset", e.offset).put("length", e.length)
            if (e.type == EntityType.Link && e.url != null) o.put("url", e.url)
            a.put(o)
        }
        return a
    }

    /** فقط عدد صحیح (یا رشتهٔ عددی صحیح) در محدودهٔ Int پذیرفته می‌شود. */
    private fun intOf(o: JSONObject, key: String): Int? {
        // Traces: 12 and "12" give 12, " 7 " gives 7 after trim, 3.5 gives null as it is not
        // whole, 3e9 gives null as it exceeds Int, and a boolean gives null.
        val n = o.opt(key) ?: return null
        val d = when (n) {
            is Number -> n.toDouble()
            is String -> n.trim().toDoubleOrNull() ?: return null
            else -> return null
        }
        if (d.isNaN() || d.isInfinite() || d != floor(d) || d > Int.MAX_VALUE || d < Int.MIN_VALUE) return null
        return d.toInt()
    }

    /** هر اسپویلر در متن با «▒▒▒» جایگزین می‌شود. */
    fun maskSpoilers(text: String, entities: List<TextEntity>?): String {
        // Normalizing first merges overlapping or touching spoilers, so each merged run gets a
        // single mask.
        val spans = normalize(text, entities).filter { it.type == EntityType.Spoiler }.sortedBy { it.offset }
        if (spans.isEmpty()) return text
        val out = StringBuilder()
        var i = 0
        // Text from i up to the next spoiler is copied, then the whole spoiler becomes one fixed
        // mask whatever its length: "abcdefg" with a spoiler at offset 2, length 3 gives
        // "ab▒▒▒fg".
        for (s in spans) if (s.end > i) out.append(text, i, maxOf(s.offset, i)).append("▒▒▒").also { i = s.end }
        if (i < text.length) out.append(text, i, text.length)
        return out.toString()
    }

    /**
     * بازه‌ها را به متن محدود می‌کند، لینک‌ها را با safeUrl پاک‌سازی و نقل‌قول‌ها را تا مرز خط
     * گسترش می‌دهد. بازه‌های هم‌نوعِ هم‌پوشان ادغام می‌شوند، جز لینک که بازهٔ هم‌پوشانِ بعدی‌اش
     * کنار گذاشته می‌شود. حداکثر MAX_ENTITIES بازه برگردانده می‌شود.
     */
    fun normalize(text: String?, raw: List<TextEntity>?): List<TextEntity> {
        if (text.isNullOrEmpty() || raw.isNullOrEmpty()) return emptyList()
        val len = text.length
        val cooked = ArrayList<TextEntity>()
        // At most 400 raw spans are examined; spans with zero or negative length are dropped.
        for (r in raw.take(400)) {
            if (r.length <= 0) continue
            val o = max(0, r.offset)
            // The end is computed in Long so offset plus length cannot overflow before clamping:
            // offset -3, length 5 on a 10-char text becomes [0, 2).
            var e = min(len.toLong(), r.offset.toLong() + r.length).toInt()
            if (e <= o) continue
            // A Link whose url fails safeUrl is dropped instead of being kept without a target.
            val url = if (r.type == EntityType.Link) (safeUrl(r.url) ?: continue) else null
            var qs = o; var qe = e
            // Quotes grow to whole lines: in "ab\ncd\nef" a quote at offset 4, length 1 gets start
            // 3 and end 5, covering "cd".
            if (r.type == EntityType.Quote) {
                qs = jsLineStart(text, o)
                qe = lineEnd(text, e - 1)
                if (qe <= qs) continue
            }
            cooked.add(TextEntity(r.type, qs, qe - qs, url))
        }
        val out = ArrayList<TextEntity>(cooked.size)
        for (type in EntityType.entries) {
            // Merging is per type, so spans of different types may overlap; equal offsets sort
            // longest first so the outer span becomes prev.
            val typed = cooked.filter { it.type == type }.sortedWith(compareBy({ it.offset }, { -it.length }))
            var prev: TextEntity? = null
            for (cur in typed) {
                val p = prev
                if (p != null) {
                    if (type == EntityType.Link) {
                        // A later link starting before the kept one ends is dropped, so links
                        // never share text: [0,5) then [3,8) keeps only [0,5), while [5,8) would
                        // survive.
                        if (cur.offset < p.end) continue
                        out.add(p)
                    } else {
                        // Other types merge when overlapping or just touching: Bold [0,5) and Bold
                        // [5,8) become Bold [0,8).
                        if (cur.offset <= p.end) {
                            prev = p.copy(length = maxOf(p.end, cur.end) - p.offset); continue
                        }
                        out.add(p)
                    }
                }
                prev = cur
            }
            prev?.let { out.add(it) }
        }
        // Sorting by offset, then type order, makes the MAX_ENTITIES cap keep the spans that start
        // earliest.
        out.sortWith(compareBy({ it.offset }, { it.type.ordinal }))
        return if (out.size > MAX_ENTITIES) out.subList(0, MAX_ENTITIES).toList() else out
    }

    // مانند lastIndexOf در جاوااسکریپت: اندیس منفی به صفر محدود می‌شود.
    private fun jsLineStart(t: String, i: Int): Int {
        // Searches back from i-1 for a newline; the line starts after it, or at 0 when none
        // exists.
        val nl = t.lastIndexOf('\n', (i - 1).coerceIn(0, t.length))
        return if (nl < 0) 0 else nl + 1
    }

    private fun lineStart(t: String, i: Int): Int {
        if (i <= 0) return 0
        val nl = t.lastIndexOf('\n', i - 1)
        return if (nl < 0 || nl + 1 > 0) nl + 1 else 0
    }

    /**
     * The end is the first newline at or after i, excluding the newline itself, or the text end
     * when there is none.
     */
    private fun lineEnd(t: String, i: Int): Int {
        val nl = t.indexOf('\n', max(0, i))
        return if (nl < 0) t.length else nl
    }

    /**
     * Longer inputs are rejected in safeUrl before any parsing.
     */
    private const val MAX_URL_LEN = 2048

    // نویسه‌هایی که در جاوااسکریپت فاصله به حساب می‌آیند.
    private fun isJsSpace(c: Char): Boolean =
        c == ' ' || c == '\u00a0' || c == '\u1680' || c == '\u202f' || c == '\u205f' || c == '\u3000' ||
            c == '\ufeff' || c == '\u2028' || c == '\u2029' || c in '\t'..'\r' || c in '\u2000'..'\u200a'

    /**
     * A host containing any of these characters, a control character below 32 or DEL is rejected
     * by normalizeHttpUrl.
     */
    private const val FORBIDDEN_HOST = " #%/:<>?@[\\]^|"

    /**
     * SCHEME_RE spots any leading scheme; HTTP_RE then requires http or https followed by two
     * slashes, in any letter case.
     */
    private val SCHEME_RE = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")
    private val HTTP_RE = Regex("^[hH][tT][tT][pP][sS]?://")

    /** فقط http/https پذیرفته می‌شود؛ نشانی بی‌طرح https فرض می‌شود. */
    fun safeUrl(raw: String?): String? {
        var u = raw ?: return null
        var lo = 0; var hi = u.length - 1
        while (lo <= hi && isJsSpace(u[lo])) lo++
        while (hi >= lo && isJsSpace(u[hi])) hi--
        u = u.substring(lo, hi + 1)
        if (u.isEmpty() || u.length > MAX_URL_LEN) return null
        // فاصله در میانهٔ نشانی پذیرفته نیست.
        if (u.any { isJsSpace(it) }) return null
        // Non-http schemes such as mailto:x are rejected; so is a scheme-less host with a port
        // like a.b:8080, since "a.b:" matches the scheme pattern.
        if (SCHEME_RE.containsMatchIn(u)) {
            if (!HTTP_RE.containsMatchIn(u)) return null
        } else {
            u = "https://" + u.trimStart('/')
        }
        return normalizeHttpUrl(u)
    }

    /**
     * نشانی را به شکل استاندارد درمی‌آورد: طرح و هاست کوچک‌حرف، پورت پیش‌فرض حذف، «\» در مسیر
     * به «/» تبدیل. هاست بدون نقطه، خالی، IPv6 یا با نویسهٔ غیرمجاز رد می‌شود.
     */
    private fun normalizeHttpUrl(url: String): String? {
        val ci = url.indexOf(':')
        if (ci <= 0) return null
        val protocol = url.substring(0, ci).lowercase()
        var i = ci + 1
        // Any mix of slashes and backslashes after the colon is skipped; the authority then runs
        // to the first slash, backslash, ? or #.
        while (i < url.length && (url[i] == '/' || url[i] == '\\')) i++
        val hStart = i
        while (i < url.length && url[i] != '/' && url[i] != '\\' && url[i] != '?' && url[i] != '#') i++
        var authority = url.substring(hStart, i)
        val after = url.substring(i)
        var qi = -1
        for (k in after.indices) {
            val c = after[k]
            if (c == '?' || c == '#') { qi = k; break }
        }
        // Backslashes become slashes only before the first ? or #, leaving query and fragment text
        // as written.
        var p = if (qi < 0) after.replace('\\', '/') else after.substring(0, qi).replace('\\', '/') + after.substring(qi)
        // The last @ splits user info from host; user info keeps its original case.
        val at = authority.lastIndexOf('@')
        val userInfo = if (at < 0) "" else authority.substring(0, at + 1)
        val hostPort = if (at < 0) authority else authority.substring(at + 1)
        if (hostPort.isEmpty() || hostPort.startsWith("[")) return null
        val colon = hostPort.lastIndexOf(':')
        var hostText = hostPort
        var port: Int? = null
        // The last colon separates the port: an empty port as in "a.b:" is dropped, while over
        // five characters, non-digits or values above 65535 reject the URL.
        if (colon >= 0) {
            val ps = hostPort.substring(colon + 1)
            hostText = hostPort.substring(0, colon)
            if (ps.isNotEmpty()) {
                if (ps.length > 5) return null
                for (c in ps) if (c !in '0'..'9') return null
                val n = ps.toInt()
                if (n > 65535) return null
                port = n
            }
        }
        if (hostText.isEmpty()) return null
        for (c in hostText) if (c in FORBIDDEN_HOST || c.code < 32 || c.code == 0x7f) return null
        val host = hostText.lowercase()
        // A dotless host is rejected, which excludes single-label names such as localhost.
        if (!host.contains('.')) return null
        val defPort = if (protocol == "https") 443 else 80
        val authOut = if (port == null || port == defPort) "" else ":$port"
        if (p.isEmpty()) p = "/" else if (p[0] == '?' || p[0] == '#') p = "/$p"
        return "$protocol://$userInfo$host$authOut$p"
    }

    /**
     * Bare domains are detected only when they end in one of these suffixes, in any letter case.
     */
    private const val TLDS =
        "com|ir|org|net|io|me|co|info|app|dev|xyz|online|site|tv|ai|ly|to|gg|link|live|news|shop|store|" +
            "tech|academy|blog|biz|pro|club|cloud|website|space|top"

    // نویسه‌هایی که بدنهٔ نشانی را پایان می‌دهند.
    private const val STOP =
        "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF" +
            "<>\"'«»،؛\\u0600-\\u06FF\\u200C"
    /**
     * The stop set includes whitespace, quotes, angle brackets, guillemets, the Arabic block and
     * ZWNJ, so a URL followed directly by Persian text ends there.
     */
    private const val URL_BODY = "[^$STOP]*"

    private val LINK_RE = Regex(
        "(?<![A-Za-z0-9_])[hH][tT][tT][pP][sS]?://[^$STOP]+" +
            "|(?<![A-Za-z0-9_])[wW][wW][wW]\\.[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+$URL_BODY" +
            "|(?<![A-Za-z0-9_@./-])(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+" +
            "(?i:$TLDS)(?![A-Za-z0-9_])(?:[/?#]$URL_BODY)?" +
            "|(?<![A-Za-z0-9_@.])@[a-zA-Z][a-zA-Z0-9_]{3,31}(?![A-Za-z0-9_])",
    )

    /**
     * Same shape as the last LINK_RE alternative, anchored so the whole input must be the name.
     */
    private val USERNAME_RE = Regex("^@[a-zA-Z][a-zA-Z0-9_]{3,31}$")

    /** تشخیص URL، دامنهٔ بی‌طرح و @نام‌کاربری (به t.me) در متن. */
    fun detectLinks(text: String?): List<AutoLink> {
        if (text.isNullOrEmpty()) return emptyList()
        return try {
            val out = ArrayList<AutoLink>()
            for (m in LINK_RE.findAll(text)) {
                // Only trailing characters are trimmed, so the match start stays valid and the
                // stored length is the trimmed one.
                val s = trimTrailing(m.value)
                if (s.isEmpty()) continue
                // @names become an https link built from the name and skip safeUrl; other matches
                // must pass safeUrl or are dropped.
                val url = if (s.startsWith("@")) "https://t.me/" + s.substring(1) else safeUrl(s)
                if (url != null) out.add(AutoLink(m.range.first, s.length, url))
            }
            out
        } catch (e: Exception) {
            Log.w(TAG, "تشخیص لینک ناموفق بود", e)
            emptyList()
        } catch (e: StackOverflowError) {
            emptyList()
        }
    }

    /** نشانه‌گذاری انتهایی و پرانتز بستهٔ بی‌جفت از انتهای نشانی حذف می‌شود. */
    private fun trimTrailing(m: String): String {
        // Example: "a.b/x_(y))." loses the dot, then one ) because opens 1 < closes 2, and stops
        // at the balanced ), leaving "a.b/x_(y)".
        var s = m
        while (s.isNotEmpty()) {
            when (val c = s[s.length - 1]) {
                '.', ',', ';', ':', '!', '?', '\'', '"', '»', '،', '؛', '؟' -> s = s.substring(0, s.length - 1)
                ')' -> {
                    val opens = s.count { it == '(' }
                    val closes = s.count { it == ')' }
                    if (opens < closes) s = s.substring(0, s.length - 1) else return s
                }
                else -> return s
            }
        }
        return s
    }

    /** ورودی جعبهٔ لینک: نام‌کاربری → t.me، در غیر این صورت safeUrl. */
    fun linkInput(raw: String): String? {
        val t = raw.trim { isJsSpace(it) }
        // "@abc" is too short for this pattern, so safeUrl reads abc as a dotless host and returns
        // null.
        if (USERNAME_RE.matches(t)) return "https://t.me/" + t.substring(1)
        return safeUrl(t)
    }

    /** ابتدا باز کردن درون برنامه، سپس با مرورگر. */
    fun openUrl(context: Context, url: String): Boolean {
        // The URL is checked again, and its normalized form is what gets opened.
        val u = safeUrl(url) ?: return false
        // ChatLinks.openInApp gets the first chance; a true result starts no external activity.
        if (ChatLinks.openInApp(u)) return true
        return try {
            // NEW_TASK lets a non-Activity context start the view; BROWSABLE limits handlers to
            // those accepting links from a browser.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(u))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "باز کردن لینک ناموفق بود: $u", e)
            false
        }
    }

    /** جابه‌جایی بازه‌ها بر پایهٔ تفاوت متن پیشین و متن جدید پس از ویرایش. */
    fun shiftForEdit(old: String, new: String, entities: List<TextEntity>, cursor: Int? = null): List<TextEntity> {
        // Empty new text clears all spans; unchanged text returns the same list.
        if (entities.isEmpty() || new.isEmpty()) return emptyList()
        if (old == new) return entities
        // Example: old "hello world", new "hello big world", cursor 10 gives start 6, removed 0,
        // inserted 4, so del is 6 and dOld is 4.
        val ed = diff(old, new, cursor)
        val a = ed.start
        val del = ed.start + ed.removed
        val dOld = ed.inserted - ed.removed
        val out = ArrayList<TextEntity>(entities.size)
        for (s0 in entities) {
            val s = s0.offset
            val e = s0.end
            when {
                // Spans ending at or before the edit start stay, including one ending where text
                // is inserted, so typing after a bold word is not bold; [0,6) stays.
                e <= a -> out.add(s0)
                // Spans at or after the removed region move by the net change: [6,11) becomes
                // [10,15).
                s >= del -> out.add(s0.copy(offset = s + dOld))
                // Reached only for an insertion strictly inside the span, which grows by the
                // inserted length: [4,8) becomes [4,12).
                ed.removed == 0 -> out.add(s0.copy(length = s0.length + ed.inserted))
                // A span covering the whole removed region changes length by the net change and is
                // dropped if nothing is left.
                s <= a && e >= del -> {
                    val kept = s0.length + dOld
                    if (kept > 0) out.add(s0.copy(length = kept))
                }
                // A span ending inside the removed text is cut at the edit start.
                s < a -> out.add(s0.copy(length = a - s))
                // A span starting inside the removed text keeps only its part after it, placed
                // right after the inserted text.
                e > del -> out.add(TextEntity(s0.type, ed.inserted + a, e - del, s0.url))
                else -> {}
            }
        }
        // Normalizing against the new text re-merges neighbours and clamps anything pushed past
        // its end.
        return normalize(new, out)
    }

    /** کوچک‌ترین بخش تغییرکرده؛ با مکان‌نما، پسوند مشترک حداکثر تا مکان‌نما شمرده می‌شود. */
    private fun diff(old: String, newText: String, cursor: Int?): Edit {
        val on = old.length; val nn = newText.length
        val m = min(on, nn)
        // With a cursor the suffix is measured first and capped at the text after the cursor, so
        // an ambiguous edit ends at the cursor: typing l at cursor 4 in "hello" gives start 3,
        // where the plain path gives start 4.
        if (cursor != null && cursor in 0..nn) {
            val c = min(m, nn - cursor)
            var suffix = 0
            while (suffix < c && old[on - 1 - suffix] == newText[nn - 1 - suffix]) suffix++
            var prefix = 0
            while (prefix < m - suffix && old[prefix] == newText[prefix]) prefix++
            return Edit(prefix, on - prefix - suffix, nn - prefix - suffix)
        }
        // Without a cursor the prefix is taken first and the suffix is limited so the two never
        // overlap in the shorter text.
        var prefix = 0
        while (prefix < m && old[prefix] == newText[prefix]) prefix++
        var suffix = 0
        while (suffix < m - prefix && old[on - 1 - suffix] == newText[nn - 1 - suffix]) suffix++
        return Edit(prefix, on - prefix - suffix, nn - prefix - suffix)
    }

    /** بازهٔ انتخاب محدودشده به متن؛ نقل‌قول تا مرز خط گسترش می‌یابد. خالی → null. */
    private fun rangeFor(text: String, type: EntityType, start: Int, end: Int): Pair<Int, Int>? {
        val len = text.length
        var a = min(start, end).coerceIn(0, len)
        var b = max(start, end).coerceIn(0, len)
        if (type == EntityType.Quote) {
            a = lineStart(text, a)
            // Using b-1 keeps a selection ending just after a newline off the next line; in
            // "ab\ncd" selecting [1,4) gives [0,5).
            b = lineEnd(text, max(a, b - 1))
        }
        return if (b > a) a to b else null
    }

    /**
     * True only when same-type spans, in offset order, cover [a, b) without a gap: [0,3) and [3,6)
     * cover [1,5).
     */
    private fun covered(entities: List<TextEntity>, type: EntityType, a: Int, b: Int): Boolean {
        var cursor = a
        for (s in entities.filter { it.type == type }.sortedBy { it.offset }) {
            if (s.offset > cursor) break
            if (s.end > cursor) cursor = s.end
            if (cursor >= b) return true
        }
        return cursor >= b
    }

    /** بازه‌های نوع‌های `types` را از [a, b) کم می‌کند؛ تکه‌های بیرون از آن می‌مانند. */
    private fun subtract(text: String, entities: List<TextEntity>, types: Set<EntityType>, a: Int, b: Int): List<TextEntity> {
        // Example: Bold [0,10) minus [3,5) leaves [0,3) and [5,10); spans of other types or
        // outside the range are kept as they are.
        val out = ArrayList<TextEntity>(entities.size + 2)
        for (s in entities) {
            if (s.type !in types || s.end <= a || s.offset >= b) { out.add(s); continue }
            if (s.offset < a) piece(text, s, s.offset, a)?.let { out.add(it) }
            if (s.end > b) piece(text, s, b, s.end)?.let { out.add(it) }
        }
        return out
    }

    /** تکهٔ باقی‌مانده؛ برای نقل‌قول خط‌شکنی‌های دو سر حذف می‌شود. خالی → null. */
    private fun piece(text: String, s: TextEntity, a: Int, b: Int): TextEntity? {
        var aa = a; var bb = b
        if (s.type == EntityType.Quote) {
            // A remaining quote does not start or end on a bare line break.
            while (aa < bb && text[aa] == '\n') aa++
            while (bb > aa && text[bb - 1] == '\n') bb--
        }
        return if (bb > aa) TextEntity(s.type, aa, bb - aa, s.url) else null
    }

    /** قالب را روی انتخاب روشن یا خاموش می‌کند؛ لینک از این راه تغییر نمی‌کند. */
    fun toggle(text: String, entities: List<TextEntity>, type: EntityType, start: Int, end: Int): List<TextEntity> {
        // Links change only through setLink and removeLinks.
        if (type == EntityType.Link) return entities
        val (a, b) = rangeFor(text, type, start, end) ?: return entities
        // A fully covered selection is cut out; otherwise a new span is added and normalize merges
        // it, so toggling a half-bold selection makes all of it bold.
        return if (covered(entities, type, a, b)) normalize(text, subtract(text, entities, setOf(type), a, b))
        else normalize(text, entities + TextEntity(type, a, b - a))
    }

    /** همهٔ قالب‌ها را از انتخاب پاک می‌کند؛ نقل‌قول از خط‌های کامل انتخاب. */
    fun clear(text: String, entities: List<TextEntity>, start: Int, end: Int): List<TextEntity> {
        val a = min(start, end).coerceIn(0, text.length)
        val b = max(start, end).coerceIn(0, text.length)
        if (b <= a) return entities
        // Every type but Quote, Link included, is cut from the exact selection; quotes are cut
        // from the whole lines the selection touches.
        val styles = EntityType.entries.filter { it != EntityType.Quote }.toSet()
        var out = subtract(text, entities, styles, a, b)
        rangeFor(text, EntityType.Quote, a, b)?.let { (qa, qb) ->
            out = subtract(text, out, setOf(EntityType.Quote), qa, qb)
        }
        return normalize(text, out)
    }

    /** ثبت یا جایگزینی لینک روی انتخاب. */
    fun setLink(text: String, entities: List<TextEntity>, start: Int, end: Int, url: String): List<TextEntity> {
        // An invalid url leaves the spans unchanged.
        val safe = safeUrl(url) ?: return entities
        val (a, b) = rangeFor(text, EntityType.Link, start, end) ?: return entities
        // Cutting old links out first keeps the earlier link from winning the overlap in
        // normalize, while parts outside the range remain.
        val out = subtract(text, entities, setOf(EntityType.Link), a, b)
        return normalize(text, out + TextEntity(EntityType.Link, a, b - a, safe))
    }

    /** حذف لینک‌هایی که با انتخاب هم‌پوشانی دارند. */
    fun removeLinks(text: String, entities: List<TextEntity>, start: Int, end: Int): List<TextEntity> {
        val a = min(start, end)
        val b = max(start, end)
        // Overlapping links are removed whole, not just the overlapping part.
        return normalize(text, entities.filterNot { it.type == EntityType.Link && it.offset < b && a < it.end })
    }

    /** نخستین لینکی که با انتخاب هم‌پوشانی دارد. */
    fun linkIn(entities: List<TextEntity>, start: Int, end: Int): TextEntity? {
        val a = min(start, end)
        val b = max(start, end)
        // First match in list order, which is offset order for a normalized list.
        return entities.firstOrNull { it.type == EntityType.Link && it.offset < b && a < it.end }
    }

    /** اگر متن انتخاب‌شده بدون فاصله و شبیه نشانی یا @نام‌کاربری باشد، لینک آن. */
    fun linkGuess(selected: String): String? {
        val t = selected.trim()
        return linkInput(t.takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() } && ("." in it || it.startsWith("@")) } ?: return null)
    }

    /** بازه‌های بخشی از متن، نسبت به ابتدای همان بخش. */
    fun slice(text: String, entities: List<TextEntity>, start: Int, end: Int): List<TextEntity> {
        val a = min(start, end).coerceIn(0, text.length)
        val b = max(start, end).coerceIn(0, text.length)
        if (b <= a || entities.isEmpty()) return emptyList()
        val out = ArrayList<TextEntity>()
        for (s in entities) {
            val x = maxOf(s.offset, a)
            val y = minOf(s.end, b)
            // Offsets are made relative to a: Bold [5,15) sliced to [10,20) becomes Bold [0,5).
            if (y > x) out.add(TextEntity(s.type, x - a, y - x, s.url))
        }
        return normalize(text.substring(a, b), out)
    }

    /** حذف فاصله‌های دو سر متن همراه با جابه‌جایی بازه‌ها. */
    fun trimWithEntities(text: String, entities: List<TextEntity>): Pair<String, List<TextEntity>> {
        var l = 0
        var r = text.length
        while (l < r && isJsSpace(text[l])) l++
        while (r > l && isJsSpace(text[r - 1])) r--
        if (l == 0 && r == text.length) return text to normalize(text, entities)
        val nt = text.substring(l, r)
        // Example: "  ab  " with Bold [1,4) gives "ab" and Bold [0,2); spans lying only in trimmed
        // whitespace are dropped.
        val ents = entities.mapNotNull { s ->
            val x = maxOf(0, s.offset - l)
            val y = minOf(nt.length, s.end - l)
            if (y > x) s.copy(offset = x, length = y - x) else null
        }
        return nt to normalize(nt, ents)
    }

    /** تقسیم متن به بلوک‌های ساده و نقل‌قول. */
    fun blocks(text: String, entities: List<TextEntity>): List<RichBlock> {
        val quotes = entities.filter { it.type == EntityType.Quote && it.length > 0 }.sortedBy { it.offset }
        if (quotes.isEmpty()) return listOf(RichBlock(0, text.length, false))
        val out = ArrayList<RichBlock>()
        var i = 0
        var prevQuote = false
        for (q in quotes) {
            // Starting at i makes a quote overlapping the previous one begin at its end; quotes
            // left empty are skipped.
            val a = max(q.offset, i).coerceAtMost(text.length)
            val b = min(q.end, text.length)
            if (b > a) {
                // The gap before a quote becomes a plain block, with prevQuote telling addPlain a
                // quote precedes it.
                addPlain(text, i, a, prevQuote, true, out)
                prevQuote = true
                out.add(RichBlock(a, b, true))
                i = b
            }
        }
        // Example: "a\nQ\nb" with a quote at [2,3) gives plain [0,1), quote [2,3) and plain [4,5).
        addPlain(text, i, text.length, prevQuote, false, out)
        return out
    }

    /** بلوک ساده میان نقل‌قول‌ها، بدون خط‌شکنیِ چسبیده به نقل‌قول. */
    private fun addPlain(
        text: String,
        from: Int,
        to: Int,
        prevQuote: Boolean,
        nextQuote: Boolean,
        out: MutableList<RichBlock>,
    ) {
        if (to <= from) return
        val a = if (prevQuote && from < to && text[from] == '\n') from + 1 else from
        val b = if (nextQuote && to > a && text[to - 1] == '\n') to - 1 else to
        if (b > a) {
            out.add(RichBlock(a, b, false))
            return
        }
        // A gap of two newlines between quotes trims to nothing but still adds an empty block at
        // a, keeping a blank line; a single newline adds nothing.
        if (to - from >= 2) out.add(RichBlock(a, a, false))
    }

    /**
     * متن [from, to) را در مرزهای بازه‌ها به تکه‌ها می‌شکند و به هر تکه سبک می‌دهد؛ بیرون از
     * ویرایشگر، لینک‌ها و اسپویلرها قابل لمس می‌شوند.
     */
    fun annotate(
        text: String,
        from: Int,
        to: Int,
        entities: List<TextEntity>,
        autolinks: List<AutoLink>,
        colors: RichColors,
        mode: RichMode,
        revealed: Set<Int> = emptySet(),
        onSpoiler: ((Int) -> Unit)? = null,
        onLink: ((String) -> Unit)? = null,
    ): AnnotatedString {
        val a = from.coerceIn(0, text.length)
        // to is clamped no lower than from, so an empty range returns an empty string with no
        // styles.
        val b = to.coerceIn(a, text.length)
        val builder = AnnotatedString.Builder(text.substring(a, b))
        if (b == a) return builder.toAnnotatedString()
        val links = entities.filter { it.type == EntityType.Link && it.url != null }
        // لینک خودکاری که با لینک صریح هم‌پوشانی دارد کنار گذاشته می‌شود.
        val autos = autolinks.filter { l ->
            l.offset >= 0 && l.end <= text.length && links.none { it.offset < l.end && l.offset < it.end }
        }
        // Cuts at every span and autolink boundary inside the range split it into runs covered by
        // a constant set of spans: Bold [2,6) and a link [4,8) over [0,10) give [0,2), [2,4),
        // [4,6), [6,8), [8,10).
        val cuts = TreeSet<Int>()
        cuts.add(a)
        cuts.add(b)
        for (e in entities) {
            if (e.offset > a && e.offset < b) cuts.add(e.offset)
            if (e.end > a && e.end < b) cuts.add(e.end)
        }
        for (l in autos) {
            if (l.offset > a && l.offset < b) cuts.add(l.offset)
            if (l.end > a && l.end < b) cuts.add(l.end)
        }
        val points = cuts.toList()
        val runs = ArrayList<Run>(points.size)
        for (k in 0 until points.size - 1) {
            val x = points[k]
            val y = points[k + 1]
            var spoiler = -1
            var url: String? = null
            var strike = false
            var underline = false
            var quote = false
            var bold = false
            var italic = false
            var mono = false
            // For spoilers and links the first entry in list order wins; the spoiler index is its
            // position in entities, the number revealed holds and onSpoiler receives.
            for ((idx, e) in entities.withIndex()) {
                if (e.offset <= x && e.end >= y) {
                    when (e.type) {
                        EntityType.Bold -> bold = true
                        EntityType.Italic -> italic = true
                        EntityType.Mono -> mono = true
                        EntityType.Strike -> strike = true
                        EntityType.Underline -> underline = true
                        EntityType.Spoiler -> { if (spoiler < 0) spoiler = idx }
                        EntityType.Quote -> quote = true
                        EntityType.Link -> { if (url == null) url = e.url }
                    }
                }
            }
            // An autolink supplies the url only where no explicit link covers the run.
            if (url == null) url = autos.firstOrNull { it.offset <= x && it.end >= y }?.url
            val editor = mode == RichMode.Editor
            // Outside the editor a spoiler stays hidden until its index is in revealed; hidden
            // text is transparent, on the spoiler background, with no decorations.
            val hidden = spoiler >= 0 && !editor && spoiler !in revealed
            val decos = ArrayList<TextDecoration>(2)
            if (!hidden && strike) decos.add(TextDecoration.LineThrough)
            if (!hidden && (underline || url != null)) decos.add(TextDecoration.Underline)
            val fg = when {
                hidden -> Color.Transparent
                url != null -> colors.link
                quote && editor -> colors.quoteText
                else -> Color.Unspecified
            }
            val bg = when {
                hidden -> colors.spoilerBg
                spoiler >= 0 && editor -> colors.spoilerEditBg
                mono -> colors.codeBg
                quote && editor -> colors.quoteBg
                else -> Color.Unspecified
            }
            val decoration = when (decos.size) {
                0 -> null
                1 -> decos[0]
                else -> TextDecoration.combine(decos)
            }
            val style = SpanStyle(
                color = fg,
                fontWeight = if (bold) FontWeight.Bold else null,
                fontStyle = if (italic) FontStyle.Italic else null,
                fontFamily = if (mono) FontFamily.Monospace else null,
                background = bg,
                textDecoration = decoration,
            )
            // Positions shift by a because the builder holds only the substring.
            if (style != PLAIN) builder.addStyle(style, x - a, y - a)
            // A hidden spoiler takes the tap even over a link, so the first tap reveals it; a
            // revealed spoiler stays tappable.
            val key = when {
                editor -> null
                hidden -> TapKey(spoiler, true, null)
                url != null -> TapKey(-1, false, url)
                spoiler >= 0 -> TapKey(spoiler, false, null)
                else -> null
            }
            runs.add(Run(x, y, key))
        }
        if (mode != RichMode.Editor) {
            // تکه‌های پشت‌سرهم با کلید یکسان یک ناحیهٔ لمسی می‌شوند.
            var k = 0
            // Runs with equal keys form one annotation, so a span split by other styles acts as
            // one tap target.
            while (k < runs.size) {
                val key = runs[k].key
                var last = k
                while (last + 1 < runs.size && runs[last + 1].key == key) last++
                if (key != null) {
                    val s = runs[k].start - a
                    val e = runs[last].end - a
                    val url = key.url
                    if (url != null) {
                        // With no onLink the listener is null, leaving the tap to LinkAnnotation's
                        // default Url handling.
                        val listener = if (onLink != null) LinkInteractionListener { onLink(url) } else null
                        val pressed = SpanStyle(background = colors.link.copy(alpha = 0.18f))
                        builder.addLink(LinkAnnotation.Url(url, TextLinkStyles(pressedStyle = pressed), listener), s, e)
                    } else if (onSpoiler != null) {
                        val spoiler = key.spoiler
                        builder.addLink(
                            LinkAnnotation.Clickable("spoiler-$spoiler", null, LinkInteractionListener { onSpoiler(spoiler) }),
                            s,
                            e,
                        )
                    }
                }
                k = last + 1
            }
        }
        return builder.toAnnotatedString()
    }
}
