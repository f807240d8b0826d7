// A stand-in for the app's backend, written from the client's calls: stories. The strip's groups of
// unexpired stories each user may see (by the brand story's audience or the channel's readers), the
// raw media upload, posting with overlays, audience and hours, seen marks, the viewers list for those
// who manage a story, delete, and the media served back under /uploads/stories.
package stubs.server

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private const val BRAND = "brand"
private const val PHOTO_BYTES = 10L * 1024 * 1024
private const val VIDEO_BYTES = 50L * 1024 * 1024
private const val VIDEO_SEC = 60
private val HOURS = listOf(6, 12, 24, 48)
private const val HOUR_MS = 3_600_000L

/** A story in its wire form (without `seen`, `views`, `manage`), and who viewed it: user id → (name, when). */
internal class Story(val o: JSONObject) {
    val viewers = LinkedHashMap<String, Pair<String, Long>>()
    val chat: String get() = o.getString("chat")
    val live: Boolean get() = o.getLong("expiresAt") > now()
}

internal fun Routes.storyRoutes() {
    get("/api/app/v6/stories") { c ->
        val s = c.state
        val u = c.user()
        val targets = storyTargets(s, u)
        val groups = s.stories.filter { it.live && sees(s, u, it) }.groupBy { it.chat }.map { (chat, list) ->
            obj("chat" to chat, "title" to chatTitle(s, chat), "canPost" to targets.containsKey(chat),
                "stories" to list.sortedBy { it.o.getLong("createdAt") }.map { storyJson(s, u, it) })
        }
        val sig = s.profiles["sys-signals"]
        obj("success" to true, "me" to obj("userId" to u.id, "canPostTo" to targets.map { (chat, title) -> obj("chat" to chat, "title" to title) }),
            "chats" to groups,
            "limits" to obj("photoBytes" to PHOTO_BYTES, "videoBytes" to VIDEO_BYTES, "videoSec" to VIDEO_SEC, "hours" to HOURS, "hoursDefault" to 24,
                "displayMin" to 3, "displayMax" to 15, "displayDefault" to 6),
            "serverTime" to now(),
            "brand" to obj("title" to chatTitle(s, BRAND), "titleEn" to "Market Pulse", "photo" to sig?.photos?.firstOrNull()?.optString("path"), "protect" to (sig?.protect ?: true)))
    }

    post("/api/app/v6/stories/upload") { c ->
        val s = c.state
        val u = c.user()
        val chat = c.query["chat"].orEmpty()
        if (!storyTargets(s, u).containsKey(chat)) throw Halt(403, "اجازه گذاشتن استوری در این گفتگو را ندارید")
        val type = c.header("Content-Type") ?: "application/octet-stream"
        when (c.query["kind"]) {
            "photo" -> {
                if (c.raw.size > PHOTO_BYTES) throw Halt(413, "حجم عکس بیشتر از ۱۰ مگابایت است")
                ImageIO.read(ByteArrayInputStream(c.raw)) ?: throw Halt(400, "تصویر خوانده نشد")
            }
            "video" -> {
                if (c.raw.size > VIDEO_BYTES) throw Halt(413, "حجم ویدیو بیشتر از ۵۰ مگابایت است")
                val sec = mp4Seconds(c.raw) ?: throw Halt(400, "ویدیو خوانده نشد")
                if (sec > VIDEO_SEC + 0.5) throw Halt(400, "ویدیوی استوری حداکثر $VIDEO_SEC ثانیه است")
            }
            else -> throw Halt(400, "نوع استوری نامعتبر است")
        }
        ok(obj("media" to mediaOf(s, s.keep("stories", c.header("x-file-name") ?: "story", c.raw, type))))
    }

    post("/api/app/v6/stories") { c ->
        val s = c.state
        val u = c.user()
        val b = c.body
        val chat = b.text("chat").orEmpty()
        if (!storyTargets(s, u).containsKey(chat)) throw Halt(403, "اجازه گذاشتن استوری در این گفتگو را ندارید")
        // A retried post comes back as the story it already made.
        val clientId = b.text("clientId")
        s.stories.firstOrNull { clientId != null && it.o.optString("clientId") == clientId && it.o.optString("authorId") == u.id }
            ?.let { return@post obj("success" to true, "story" to storyJson(s, u, it)) }
        val kind = b.text("kind")?.takeIf { it in setOf("photo", "video", "text") } ?: throw Halt(400, "نوع استوری نامعتبر است")
        val overlays = b.optJSONArray("overlays") ?: JSONArray()
        if (overlays.length() > 20) throw Halt(400, "حداکثر ۲۰ نوشته روی استوری")
        val media = if (kind == "text") {
            if ((0 until overlays.length()).none { overlays.optJSONObject(it)?.text("text") != null }) throw Halt(400, "متن استوری خالی است")
            null
        } else b.optJSONObject("media")?.text("path")?.takeIf { it.startsWith("/uploads/stories/") && it in s.files }?.let { mediaOf(s, it) }
            ?: throw Halt(400, "فایل استوری بارگذاری نشده است")
        val display = b.optInt("displaySec", 6)
        if (display !in 3..15) throw Halt(400, "زمان نمایش باید بین ۳ تا ۱۵ ثانیه باشد")
        val hours = b.optInt("hours", 24).takeIf { it in HOURS } ?: throw Halt(400, "مدت ماندن استوری نامعتبر است")
        val audience = b.optJSONArray("audience")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotBlank) } }.orEmpty()
        if (chat == BRAND && audience.isEmpty()) throw Halt(400, "مخاطبان استوری را انتخاب کنید")
        val at = now()
        val story = Story(obj("id" to s.newId("st"), "chat" to chat, "kind" to kind, "media" to media,
            "background" to b.text("background"), "overlays" to overlays, "displaySec" to display, "createdAt" to at, "expiresAt" to at + hours * HOUR_MS,
            "authorId" to u.id, "audience" to audience.takeIf { chat == BRAND }, "notify" to b.optBoolean("notify"), "clientId" to clientId))
        s.stories += story
        obj("success" to true, "story" to storyJson(s, u, story))
    }

    post("/api/app/v6/stories/seen") { c ->
        val s = c.state
        val u = c.user()
        val ids = c.body.optJSONArray("ids") ?: throw Halt(400, "فهرست استوری‌ها خالی است")
        val marked = (0 until ids.length()).count { i ->
            val st = s.stories.firstOrNull { it.o.getString("id") == ids.optString(i) && it.live && sees(s, u, it) }
            st != null && st.o.optString("authorId") != u.id && st.viewers.putIfAbsent(u.id, u.name to now()) == null
        }
        obj("success" to true, "marked" to marked)
    }
    get("/api/app/v6/stories/{id}/viewers") { c ->
        val st = c.managed()
        obj("success" to true, "count" to st.viewers.size,
            "viewers" to st.viewers.entries.sortedByDescending { it.value.second }.map { (id, v) -> obj("userId" to id, "name" to v.first, "viewedAt" to v.second) })
    }
    delete("/api/app/v6/stories/{id}") { c -> c.state.stories.remove(c.managed()); ok(null) }
}

/** The chats [u] may post stories to, with their titles: the brand for publishers, and the channels they post in. */
internal fun storyTargets(s: StandInState, u: User): Map<String, String> =
    (if (u.phone in s.publishers) mapOf(BRAND to chatTitle(s, BRAND)) else emptyMap()) +
        s.channels.filter { !it.archived && canPost(s, u, it) }.associate { "ch:${it.id}" to it.profile.title }

internal fun chatTitle(s: StandInState, chat: String): String =
    if (chat == BRAND) s.profiles["sys-signals"]?.title?.takeIf { it.isNotBlank() } ?: "چشم عقاب"
    else s.channels.firstOrNull { "ch:${it.id}" == chat }?.profile?.title ?: chat

/** Whether [u] sees [st]: its author and managers always; a brand story by its audience (all, free, or a plan), a channel's by its readers. */
internal fun sees(s: StandInState, u: User, st: Story): Boolean {
    if (manages(s, u, st)) return true
    if (st.chat != BRAND) return s.channels.any { "ch:${it.id}" == st.chat && canView(s, u, it) }
    val aud = st.o.optJSONArray("audience") ?: return true
    val plan = s.plans[u.phone]
    return (0 until aud.length()).map { aud.optString(it) }.any { it == "all" || (it == "free" && !s.hasPlan(u)) || (plan != null && it.removePrefix("plan:") == plan) }
}

private fun manages(s: StandInState, u: User, st: Story) = st.o.optString("authorId") == u.id || storyTargets(s, u).containsKey(st.chat)

private fun Call.managed(): Story {
    val u = user()
    val st = state.stories.firstOrNull { it.o.getString("id") == args[0] } ?: throw Halt(404, "استوری پیدا نشد")
    if (!manages(state, u, st)) throw Halt(403, "اجازه این کار را ندارید")
    return st
}

private fun storyJson(s: StandInState, u: User, st: Story): JSONObject {
    val manage = manages(s, u, st)
    val o = JSONObject(st.o.toString()).put("seen", st.viewers.containsKey(u.id)).put("manage", manage).put("views", if (manage) st.viewers.size else JSONObject.NULL)
    if (!manage) o.remove("audience")
    o.remove("clientId")
    return o
}

/** An uploaded story file as the client reads it: path, size, type, and the picture's size or the video's length. */
private fun mediaOf(s: StandInState, path: String): JSONObject {
    val f = s.files.getValue(path)
    val o = obj("path" to path, "size" to f.data.size, "mime" to f.type)
    mp4Seconds(f.data)?.let { return o.put("durationSec", it) }
    return ImageIO.read(ByteArrayInputStream(f.data))?.let { o.put("width", it.width).put("height", it.height) } ?: o
}

/** The length in seconds an MP4's `moov/mvhd` gives, or null when there is none. */
internal fun mp4Seconds(b: ByteArray): Double? {
    val i = String(b, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it >= 4 && it + 36 <= b.size } ?: return null
    val buf = ByteBuffer.wrap(b)
    val sec = if (b[i + 4].toInt() == 1) buf.getLong(i + 28).toDouble() / buf.getInt(i + 24)
        else (buf.getInt(i + 20).toLong() and 0xffffffffL).toDouble() / buf.getInt(i + 16)
    return sec.takeIf { it.isFinite() && it > 0 }
}
