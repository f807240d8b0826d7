/*
 * Talks to the stories endpoints of the server and turns their JSON into Story models, and turns
 * drafts and overlays back into JSON. Read and write calls go through Api.request and the private
 * map helper. That helper passes the JSON body to a parse function, turns any parse exception into
 * an error result and lets coroutine cancellation through. parseFeed builds the whole feed from
 * parseStory, parseLimits and parseBrand, and parseStory uses parseMedia and parseOverlay. upload
 * is separate: it streams a file to the server on the IO dispatcher and returns a StoryMedia,
 * which create can then send with a draft.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.DirectNetwork
import com.lanvinix.marketpulse.net.Session
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// استوری: کلاینت شبکه. پاسخ‌ها به مدل‌های Story نگاشت می‌شوند.
object StoryApi {

    private fun JSONObject.optLongOrNull(k: String): Long? = if (isNull(k) || !has(k)) null else optLong(k)
    private fun JSONObject.optIntOrNull(k: String): Int? = if (isNull(k) || !has(k)) null else optInt(k)
    /**
     * Returns null for four cases: a missing key, JSON null, a blank value and the literal text
     * null. Callers can then fall back with ?:.
     */
    private fun JSONObject.optStr(k: String): String? = if (isNull(k) || !has(k)) null else optString(k).takeUnless { it.isBlank() || it == "null" }

    /**
     * Returns null when the object is absent or has no usable path. size falls back to 0 and mime
     * to an empty string, while durationSec, width and height stay null when the server omits
     * them.
     */
    fun parseMedia(o: JSONObject?): StoryMedia? {
        o ?: return null
        val p = o.optStr("path") ?: return null
        return StoryMedia(
            path = p,
            size = o.optLong("size", 0L),
            mime = o.optString("mime", ""),
            durationSec = if (o.isNull("durationSec") || !o.has("durationSec")) null else o.optDouble("durationSec"),
            width = o.optIntOrNull("width"),
            height = o.optIntOrNull("height")
        )
    }

    private fun parseOverlay(o: JSONObject): StoryOverlay? {
        // Overlays with blank text are dropped. Position is clamped to 0..1 and scale to 0.3..8,
        // so x 1.4 becomes 1.0 and scale 12 becomes 8. wrap defaults to NaN so an absent key can
        // be told apart and left null; a present wrap is clamped to 0.1..2.
        val t = o.optString("text", ""); if (t.isBlank()) return null
        return StoryOverlay(
            text = t,
            x = o.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
            y = o.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
            scale = o.optDouble("scale", 1.0).toFloat().coerceIn(0.3f, 8f),
            rot = o.optDouble("rot", 0.0).toFloat(),
            color = o.optStr("color") ?: "#FFFFFF",
            bg = o.optStr("bg") ?: "none",
            bgColor = o.optStr("bgColor"),
            font = o.optStr("font"),
            align = o.optStr("align") ?: "center",
            wrap = o.optDouble("wrap", Double.NaN).takeIf { !it.isNaN() }?.toFloat()?.coerceIn(0.1f, 2f)
        )
    }

    /**
     * Missing fields take defaults: kind text, times 0, and displaySec 6, which is clamped to
     * 2..30 (45 becomes 30). manage and notify stay null rather than false when the key is absent.
     * audience is null without an array and otherwise drops blank entries. Overlay entries that
     * are not objects, or have blank text, are skipped.
     */
    fun parseStory(o: JSONObject) = Story(
        id = o.optString("id"),
        chat = o.optString("chat"),
        kind = o.optString("kind", "text"),
        media = parseMedia(o.optJSONObject("media")),
        background = o.optStr("background"),
        overlays = (o.optJSONArray("overlays") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parseOverlay) }
        },
        displaySec = o.optInt("displaySec", 6).coerceIn(2, 30),
        createdAt = o.optLong("createdAt", 0L),
        expiresAt = o.optLong("expiresAt", 0L),
        seen = o.optBoolean("seen", false),
        views = o.optIntOrNull("views"),
        authorId = o.optStr("authorId"),
        manage = if (o.isNull("manage") || !o.has("manage")) null else o.optBoolean("manage", false),
        audience = o.optJSONArray("audience")?.let { a ->
            (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
        },
        notify = if (o.isNull("notify") || !o.has("notify")) null else o.optBoolean("notify")
    )

    // برند سرور: عنوان فارسی/انگلیسی، عکس با مسیر نسبی و پرچم محافظت.
    fun parseBrand(o: JSONObject?): StoryBrand? {
        // A missing brand object gives null, but a present one gives a full StoryBrand with each
        // absent field taken from the default instance.
        o ?: return null
        val d = StoryBrand()
        // photo is kept only as a server-relative path: /media/a.jpg passes, while //host/a.jpg or
        // a full https address becomes null.
        return StoryBrand(
            title = o.optStr("title") ?: d.title,
            titleEn = o.optStr("titleEn") ?: d.titleEn,
            photo = o.optStr("photo")?.takeIf { it.startsWith("/") && !it.startsWith("//") },
            protect = if (o.isNull("protect") || !o.has("protect")) d.protect else o.optBoolean("protect", true)
        )
    }

    // محدودیت‌های سرور (حداکثر حجم/مدت، ساعت‌ها، بازهٔ نمایش). فیلدهای ناقص → مقدار پیش‌فرض StoryLimits.
    private fun parseLimits(o: JSONObject?): StoryLimits {
        o ?: return StoryLimits()
        // Non-positive entries are dropped, and so are non-numeric ones, which optInt reads as 0.
        // If none remain, the default hours list is used, so an empty list never reaches the
        // caller.
        val hours = (o.optJSONArray("hours") ?: JSONArray())
            .let { a -> (0 until a.length()).map { a.optInt(it) } }
            .filter { it > 0 }
        val d = StoryLimits()
        // Each scalar falls back field by field to the StoryLimits default, so a partial object
        // overrides only what it names.
        return StoryLimits(
            photoBytes = o.optLong("photoBytes", d.photoBytes),
            videoBytes = o.optLong("videoBytes", d.videoBytes),
            videoSec = o.optInt("videoSec", d.videoSec),
            hours = hours.ifEmpty { d.hours },
            hoursDefault = o.optInt("hoursDefault", d.hoursDefault),
            displayMin = o.optInt("displayMin", d.displayMin),
            displayMax = o.optInt("displayMax", d.displayMax),
            displayDefault = o.optInt("displayDefault", d.displayDefault)
        )
    }

    private fun parseFeed(r: JSONObject): StoryFeed {
        // The me object is optional; without it userId is null and canPostTo is empty.
        val me = r.optJSONObject("me")
        val cp = me?.optJSONArray("canPostTo") ?: JSONArray()
        val arr = r.optJSONArray("chats") ?: JSONArray()
        // serverTime falls back to this device's clock when the server omits it.
        return StoryFeed(
            userId = me?.optStr("userId"),
            canPostTo = (0 until cp.length()).mapNotNull { cp.optJSONObject(it) }
                .map { StoryTarget(it.optString("chat"), it.optStr("title")) },
            groups = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .mapNotNull { c ->
                    val sts = c.optJSONArray("stories") ?: JSONArray()
                    val list = (0 until sts.length()).mapNotNull { sts.optJSONObject(it)?.let(::parseStory) }
                    // A chat whose stories array is missing, or yields no parsed story, is left
                    // out of groups entirely.
                    if (list.isEmpty()) null else StoryGroup(c.optString("chat"), c.optStr("title"),
                        c.optBoolean("canPost", false), list)
                },
            limits = parseLimits(r.optJSONObject("limits")),
            serverTime = r.optLong("serverTime", System.currentTimeMillis()),
            brand = parseBrand(r.optJSONObject("brand"))
        )
    }

    /**
     * Writes the fields that parseOverlay reads. bgColor, font and wrap are added only when set,
     * so parsing the result gives them back as null.
     */
    fun overlayJson(o: StoryOverlay): JSONObject = JSONObject()
        .put("text", o.text).put("x", o.x).put("y", o.y).put("scale", o.scale)
        .put("rot", o.rot).put("color", o.color).put("bg", o.bg).put("align", o.align)
        .also { j -> o.bgColor?.let { j.put("bgColor", it) } }
        .also { j -> o.font?.let { j.put("font", it) } }
        .also { j -> o.wrap?.let { j.put("wrap", it.toDouble()) } }

    /**
     * Cancellation is rethrown so the calling coroutine still stops. Any other exception from f
     * becomes an Err with a fixed message, and an Err result passes through untouched.
     */
    private inline fun <T> Api.Result<JSONObject>.map(f: (JSONObject) -> T): Api.Result<T> = when (this) {
        is Api.Result.Ok -> try { Api.Result.Ok(f(data)) } catch (e: CancellationException) { throw e } catch (_: Exception) { Api.Result.Err("پاسخ سرور قابل خواندن نبود") }
        is Api.Result.Err -> this
    }

    /**
     * Used for ids and query values placed in URLs.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * fresh appends the fresh=1 query parameter; otherwise the plain path is requested.
     */
    suspend fun feed(context: Context, fresh: Boolean = false): Api.Result<StoryFeed> =
        Api.request(context, "GET", "/api/app/v6/stories" + if (fresh) "?fresh=1" else "", null, true).map(::parseFeed)

    /**
     * Returns the marked count from the response, or 0 if the server sends none.
     */
    suspend fun seen(context: Context, ids: List<String>): Api.Result<Int> =
        Api.request(context, "POST", "/api/app/v6/stories/seen", JSONObject().put("ids", JSONArray(ids)))
            .map { it.optInt("marked", 0) }

    // بینندگان با نام. پاسخ {viewers:[{userId,name,viewedAt}], count}
    suspend fun viewers(context: Context, id: String): Api.Result<Pair<Int, List<StoryViewerRow>>> {
        // Same parse guard as map, written out because two values are built. count comes from the
        // server field, not from rows.size, and defaults to 0.
        val r = Api.request(context, "GET", "/api/app/v6/stories/${enc(id)}/viewers", null, true)
        return when (r) {
            is Api.Result.Err -> r
            is Api.Result.Ok -> try {
                val arr = r.data.optJSONArray("viewers") ?: JSONArray()
                val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                    StoryViewerRow(o.optString("userId"), o.optString("name"), o.optLong("viewedAt", 0L)) } }
                Api.Result.Ok(r.data.optInt("count", 0) to rows)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { Api.Result.Err("پاسخ سرور قابل خواندن نبود") }
        }
    }

    suspend fun create(context: Context, d: StoryDraft, media: StoryMedia?): Api.Result<Story> {
        // The core draft fields are always sent. background, a non-empty audience and media are
        // added only when present, and media leaves out durationSec, width and height when they
        // are null.
        val o = JSONObject().put("chat", d.chat).put("kind", d.kind)
            .put("overlays", JSONArray(d.overlays.map(::overlayJson)))
            .put("displaySec", d.displaySec).put("hours", d.hours).put("clientId", d.clientId).put("notify", d.notify)
        d.background?.let { o.put("background", it) }
        if (d.audience.isNotEmpty()) o.put("audience", JSONArray(d.audience))
        if (media != null) {
            val m = JSONObject().put("path", media.path).put("size", media.size).put("mime", media.mime)
            media.durationSec?.let { m.put("durationSec", it) }
            media.width?.let { m.put("width", it) }
            media.height?.let { m.put("height", it) }
            o.put("media", m)
        }
        // If the response has no story object, parseStory runs on an empty object. The result is a
        // Story with an empty id and default fields, not an error.
        return Api.request(context, "POST", "/api/app/v6/stories", o)
            .map { parseStory(it.optJSONObject("story") ?: JSONObject()) }
    }

    /**
     * Success carries no data; only the outcome of the request matters.
     */
    suspend fun delete(context: Context, id: String): Api.Result<Unit> =
        Api.request(context, "DELETE", "/api/app/v6/stories/${enc(id)}").map { }

    // جریان خام پرونده با گزارش پیشرفت. روی IO اجرا می‌شود.
    suspend fun upload(
        context: Context, chat: String, kind: String, file: File, mime: String,
        onProgress: (Long, Long) -> Unit
    ): Api.Result<StoryMedia> = withContext(Dispatchers.IO) {
        // The job is captured so the copy loop below can poll for cancellation between blocking
        // stream writes.
        val call = coroutineContext.job
        try {
            // chat and kind travel as encoded query parameters, and the file itself is the raw
            // request body.
            val url = "https://www.app.example/api/app/v6/stories/upload?chat=${enc(chat)}&kind=${enc(kind)}"
            DirectNetwork.perform(context, url, false, 0, 90000) { a ->
                with(a.conn) {
                    val total = file.length()
                    requestMethod = "POST"
                    readTimeout = 120000
                    instanceFollowRedirects = false
                    doOutput = true
                    // Fixed-length mode streams the body instead of buffering the whole file, and
                    // it needs total to equal the number of bytes written.
                    setFixedLengthStreamingMode(total)
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "StoriesClient-Android")
                    setRequestProperty("Content-Type", mime)
                    // The file name is URL-encoded before it goes into a header.
                    setRequestProperty("x-file-name", enc(file.name))
                    Session.cookieHeader(context)?.let { setRequestProperty("Cookie", it) }
                    val body = outputStream
                    a.markBodySent()
                    body.use { out ->
                        file.inputStream().use { inp ->
                            val buf = ByteArray(65536)
                            // sent counts the bytes written so far, and lastP holds that count at
                            // the last progress report.
                            var sent = 0L
                            var lastP = 0L
                            while (true) {
                                // Checked before every chunk, so a cancelled caller stops the
                                // upload within one 64 KiB write.
                                if (!call.isActive) throw CancellationException("story upload cancelled")
                                val n = inp.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                sent += n
                                // Reports once at least 100 KiB have been sent since the last
                                // report, and again at the end. With full 64 KiB reads that means
                                // 128 KiB, 256 KiB and so on, plus once at total. An empty file
                                // reports nothing, because the loop ends before any write.
                                if (sent - lastP >= 100 * 1024 || sent == total) { onProgress(sent, total); lastP = sent }
                            }
                        }
                    }
                    val code = a.status()
                    // Error responses are read from errorStream. A null stream or a blank body
                    // becomes {} so that parsing still succeeds.
                    val text = ((if (code in 200..299) inputStream else errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
                    val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
                    when {
                        // A non-2xx status or an unparsable body gives the server message when
                        // there is one, otherwise a fallback that includes the status code. On
                        // success the media must sit at data.media with a usable path, or the
                        // result is an error carrying the code.
                        code !in 200..299 || json == null -> Api.Result.Err(
                            json?.optString("message")?.ifBlank { null } ?: "بارگذاری ممکن نشد ($code)", code)
                        else -> parseMedia(json.optJSONObject("data")?.optJSONObject("media"))
                            ?.let { Api.Result.Ok(it) }
                            ?: Api.Result.Err("پاسخ سرور قابل خواندن نبود", code)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation, including the one thrown by the copy loop, propagates instead of
            // becoming an Err.
            throw e
        } catch (e: Exception) {
            // Other failures, such as I/O errors, become an Err that names only the exception
            // class.
            Api.Result.Err("اتصال به سرور برقرار نشد (${e.javaClass.simpleName})")
        }
    }
}
