/*
 * Wraps the app's channel-profile endpoints: it converts between chat ids and profile keys, parses
 * profile and photo JSON into immutable data classes and serialises them back in the same shape.
 * Each JSON call goes through Api.request and then through map, which turns a parse failure into
 * an Err. Photo upload is the one exception: it streams the file over DirectNetwork on the IO
 * dispatcher and builds its own result. Every returned Profile is rebuilt from the server's reply
 * rather than edited locally, so callers should replace their copy with it.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.v6.chats.SysChat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

object ChannelProfileApi {

    private const val SYS_PREFIX = "sys-"

    /**
     * Maps a chat id to a profile key. For example, "ch:abc" gives "abc", while "ch:" or "ch:  "
     * gives null. A SysChat id other than Support gives "sys-" plus its id, and anything else
     * gives null.
     */
    fun keyOf(chatId: String): String? = when {
        chatId.startsWith("ch:") -> {
            val rest = chatId.removePrefix("ch:")
            if (rest.isNotBlank()) rest else null
        }
        SysChat.of(chatId)?.takeIf { it != SysChat.Support } != null ->
            "$SYS_PREFIX${SysChat.of(chatId)!!.id}"
        else -> null
    }

    /**
     * Reverses keyOf: "sys-x" becomes "x" and "abc" becomes "ch:abc".
     */
    fun chatIdOf(key: String): String =
        if (key.startsWith(SYS_PREFIX)) key.removePrefix(SYS_PREFIX) else "ch:$key"

    data class Photo(
        val id: String,
        val path: String,
        val width: Int?,
        val height: Int?,
        val size: Long,
        val createdAt: Long,
    )

    data class Profile(
        val key: String,
        val about: String,
        val photos: List<Photo>,
        val canEdit: Boolean,
        val maxPhotos: Int,
        val aboutMax: Int,
        val maxBytes: Long,
        val title: String = "",
        val color: String? = null,
        val protectContent: Boolean = false,
    )

    /**
     * Returns null when the key is absent or JSON null, so a missing width stays distinct from a
     * real 0.
     */
    private fun optIntOrNull(obj: org.json.JSONObject, k: String): Int? =
        if (obj.has(k) && !obj.isNull(k)) obj.optInt(k) else null

    private val HEX_COLOR = Regex("^#[0-9A-Fa-f]{6}$")

    /**
     * Drops a photo with a blank id or with a path outside "/uploads/channels/", so callers only
     * ever see photos stored under that prefix.
     */
    private fun parsePhoto(o: org.json.JSONObject): Photo? {
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return null
        val path = o.optString("path").takeIf { it.startsWith("/uploads/channels/") } ?: return null
        return Photo(id, path, optIntOrNull(o, "width"), optIntOrNull(o, "height"),
            o.optLong("size"), o.optLong("createdAt"))
    }

    fun parseProfile(o: org.json.JSONObject): Profile {
        // Absent limits fall back to 50 photos, 700 about characters and 4 * 1024 * 1024 = 4194304
        // bytes.
        val limits = o.optJSONObject("limits")
        val photos = o.optJSONArray("photos") ?: org.json.JSONArray()
        return Profile(
            key = o.optString("key"),
            about = o.optString("about"),
            photos = buildList {
                // Entries that are not objects, or that parsePhoto rejects, are skipped rather
                // than failing the whole profile.
                for (i in 0 until photos.length()) photos.optJSONObject(i)?.let(::parsePhoto)?.let { add(it) }
            },
            canEdit = o.optBoolean("canEdit"),
            maxPhotos = limits?.optInt("maxPhotos", 50) ?: 50,
            aboutMax = limits?.optInt("aboutMax", 700) ?: 700,
            maxBytes = limits?.optLong("maxBytes", 4L * 1024 * 1024) ?: 4L * 1024 * 1024,
            title = if (o.isNull("title")) "" else o.optString("title").trim(),
            color = if (o.isNull("color")) null else o.optString("color").takeIf { it.matches(HEX_COLOR) },
            protectContent = o.optBoolean("protectContent", false),
        )
    }

    /**
     * A null array yields an empty list, and non-object entries are skipped.
     */
    fun parseProfiles(arr: org.json.JSONArray?): List<Profile> =
        buildList {
            val n = arr?.length() ?: 0
            for (i in 0 until n) arr!!.optJSONObject(i)?.let(::parseProfile)?.let { add(it) }
        }

    /**
     * Writes the same field names parseProfile reads, so the output parses back into an equal
     * Profile as long as the photos still pass parsePhoto's checks.
     */
    fun toJson(p: Profile): org.json.JSONObject {
        val photos = org.json.JSONArray()
        p.photos.forEach {
            photos.put(org.json.JSONObject().put("id", it.id).put("path", it.path)
                .put("size", it.size).put("createdAt", it.createdAt)
                .apply { it.width?.let { w -> put("width", w) }; it.height?.let { h -> put("height", h) } })
        }
        return org.json.JSONObject()
            .put("key", p.key).put("about", p.about).put("photos", photos)
            .put("limits", org.json.JSONObject().put("maxPhotos", p.maxPhotos)
                .put("aboutMax", p.aboutMax).put("maxBytes", p.maxBytes))
            .put("title", p.title).put("color", p.color ?: org.json.JSONObject.NULL)
            .put("protectContent", p.protectContent)
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    /**
     * Non-Ok results pass through unchanged. Any exception thrown while converting Ok data becomes
     * an Err with a fixed message, but CancellationException is rethrown so coroutine cancellation
     * still propagates.
     */
    private inline fun <T> map(r: Api.Result<org.json.JSONObject>, f: (org.json.JSONObject) -> T): Api.Result<T> {
        if (r !is Api.Result.Ok) { @Suppress("UNCHECKED_CAST") return r as Api.Result<T> }
        return try { Api.Result.Ok(f(r.data)) } catch (e: CancellationException) { throw e } catch (_: Exception) { Api.Result.Err("پاسخ سرور قابل خواندن نبود") }
    }

    /**
     * A reply without "profile" is parsed as an empty object, giving a Profile with an empty key
     * and the default limits instead of an error.
     */
    private fun org.json.JSONObject.profileOf() =
        parseProfile(optJSONObject("profile") ?: org.json.JSONObject())

    suspend fun profile(context: Context, key: String) =
        map(Api.request(context, "GET", "/api/app/v6/channels/${enc(key)}/profile", null, true), { it.profileOf() })

    /** Fetches the profiles of all system chats in one request. */
    suspend fun sysChats(context: Context): Api.Result<List<Profile>> =
        when (val r = Api.request(context, "GET", "/api/app/v6/sys-chats", null, true)) {
            is Api.Result.Ok -> try {
                // A missing "chats" array gives an Ok with an empty list.
                Api.Result.Ok(parseProfiles(r.data.optJSONArray("chats")))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                Api.Result.Err("پاسخ سرور قابل خواندن نبود")
            }

            is Api.Result.Err -> r
        }

    suspend fun setAbout(
        context: Context, key: String, about: String,
    ): Api.Result<Profile> =
        map(Api.request(context, "PATCH", "/api/app/v6/channels/${enc(key)}/profile",
            org.json.JSONObject().put("about", about), true), { it.profileOf() })

    /** Partial settings update of a channel profile. */
    suspend fun setSysSettings(
        context: Context, key: String, changes: org.json.JSONObject,
    ): Api.Result<Profile> =
        map(Api.request(context, "PATCH", "/api/app/v6/channels/${enc(key)}/profile", changes, true),
            { it.profileOf() })

    /**
     * Marks one photo as main by PATCHing that photo's resource with {"main": true}.
     */
    suspend fun setMain(
        context: Context, key: String, photoId: String,
    ): Api.Result<Profile> =
        map(Api.request(context, "PATCH", "/api/app/v6/channels/${enc(key)}/photos/${enc(photoId)}",
            org.json.JSONObject().put("main", true), true), { it.profileOf() })

    suspend fun delete(context: Context, key: String, photoId: String): Api.Result<Profile> =
        map(Api.request(context, "DELETE", "/api/app/v6/channels/${enc(key)}/photos/${enc(photoId)}", null, true), { it.profileOf() })

    /** Sends the raw file bytes as the request body, bypassing Api.request and its JSON framing. */
    suspend fun upload(context: android.content.Context, key: String, file: java.io.File, mime: String, clientId: String, onProgress: (Float) -> Unit): Api.Result<Pair<Photo, Profile>> =
        withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val url = "https://app.example" +
                    "/api/app/v6/channels/${enc(key)}/photos"
                // retrySafe is false because this POST creates a photo, and budgetMs bounds the
                // whole attempt at 90 seconds.
                com.lanvinix.marketpulse.net.DirectNetwork.perform(
                    context, url, retrySafe = false,
                    budgetMs = 90_000,
                ) { a ->
                    val conn = a.conn
                    val len = file.length()
                    conn.requestMethod = "POST"
                    conn.readTimeout = 60_000
                    // A redirect is not followed, so a 3xx status falls through to the error
                    // branch.
                    conn.instanceFollowRedirects = false
                    conn.doOutput = true
                    // Fixed-length streaming sends the file without buffering it in memory, but
                    // exactly len bytes must then be written.
                    conn.setFixedLengthStreamingMode(len)
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("User-Agent", "ExampleClient-Android")
                    conn.setRequestProperty("Content-Type", mime)
                    conn.setRequestProperty("x-file-name", enc(file.name))
                    conn.setRequestProperty("x-client-id", clientId)
                    // The Cookie header is omitted when there is no session cookie.
                    com.lanvinix.marketpulse.net.Session.cookieHeader(context)?.let { ck ->
                        conn.setRequestProperty("Cookie", ck)
                    }
                    val output = conn.outputStream
                    a.markBodySent()
                    onProgress(0f)
                    output.use { os ->
                        file.inputStream().use { ins ->
                            val buf = ByteArray(32 * 1024); var n: Int; var lastPct = -1; var sent = 0L
                            // Progress is reported only when the whole percentage changes. For
                            // example, with len = 100000, the first 32768-byte chunk gives 32 and
                            // reports 0.32. An empty file always reports 0.
                            while (ins.read(buf).also { n = it } >= 0) {
                                os.write(buf, 0, n); sent += n
                                val pct = if (len > 0) (sent * 100 / len).toInt() else 0
                                if (pct != lastPct) { onProgress((pct / 100f).coerceIn(0f, 1f)); lastPct = pct }
                            }
                            os.flush()
                        }
                    }
                    val status = a.status()
                    // On non-2xx the error stream is read instead, and it may be null.
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    val raw = stream?.use { s -> s.bufferedReader(Charsets.UTF_8).readText() }
                    // A blank, missing or malformed body yields an empty object or null, never an
                    // exception.
                    val obj = runCatching { org.json.JSONObject(raw?.ifBlank { "{}" } ?: "{}") }.getOrNull()
                    // Success needs all of these: a 2xx status, a parsed body, success set to true
                    // and a photo that passes parsePhoto.
                    if (status in 200..299 && obj != null && obj.optBoolean("success")) {
                        val photo = obj.optJSONObject("photo")?.let(::parsePhoto)
                        if (photo != null) Api.Result.Ok(photo to obj.profileOf())
                        else Api.Result.Err("پاسخ سرور قابل خواندن نبود", status)
                    } else {
                        // The server's message is preferred over the generic text, and a status of
                        // 0 is reported as -1.
                        Api.Result.Err(
                            obj?.optString("message")?.takeIf { it.isNotBlank() } ?: "بارگذاری عکس ممکن نشد (${status})",
                            if (status == 0) -1 else status,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Network and I/O failures are collapsed into one Err that names the exception
                // class.
                Api.Result.Err("اتصال به سرور برقرار نشد (${e.javaClass.simpleName})")
            }
        }
}
