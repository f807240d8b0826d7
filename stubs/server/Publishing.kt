// A stand-in for the app's backend, written from the client's calls: the publisher's side. Uploads
// (chart images, voice notes, documents) kept and served back under /uploads, portfolio posts (buy,
// watch, sell in part or whole, convert, edit, delete) with their attachments and files, market notes,
// the trade batch sent as SMS or discarded, pins of the system chats, and the chats' profiles and
// photos. What is published goes into the feed every user reads.
package stubs.server

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.server.StandInState.Companion.BASKETS
import stubs.server.StandInState.Companion.BASKET_CAPITAL
import stubs.server.StandInState.Companion.iso

/** The system chats that have a profile and pins (support has neither). */
internal val SYS_CHATS = listOf("actions", "signals", "advice", "vipvideos", "daily")
private const val MAX_PHOTOS = 50
private const val ABOUT_MAX = 700
private const val MAX_PHOTO_BYTES = 4L * 1024 * 1024
private const val PARTIAL_SELL_MAX = 0.995
private val HEX_COLOR = Regex("^#[0-9A-Fa-f]{6}$")

/** What the publisher may set on a post; a JSON null clears. */
private val POST_FIELDS = listOf("symbol", "status", "note", "noteEntities", "buyPrice", "amount", "buyFeePercent", "entryLow",
    "entryHigh", "watchStage", "stopLoss", "takeProfit", "basket", "voicePath", "voiceDuration", "voiceBars", "imagePaths")
private val VOICE_FIELDS = listOf("text", "textEntities", "voicePath", "voiceDuration", "voiceBars", "imagePaths")

/** A chat's profile: title, colour, content protection, about text and photos (the first is the main one). */
internal class ChatProfile {
    var title = ""
    var color: String? = null
    var protect = false
    var about = ""
    val photos = ArrayList<JSONObject>()
}

internal fun Routes.publishRoutes() {
    get("/uploads/(.+)") { c -> c.state.files["/uploads/" + c.args[0]] ?: throw Halt(404, "فایل پیدا نشد") }

    post("/api/admin/image-upload") { c ->
        c.publisher()
        val (name, _, data) = c.part("file")
        if (ImageIO.read(ByteArrayInputStream(data)) == null) throw Halt(400, "تصویر خوانده نشد")
        ok(obj("url" to c.state.keep("images", name, data, "image/jpeg")))
    }
    post("/api/admin/voice-upload") { c ->
        c.publisher()
        if (c.raw.isEmpty()) throw Halt(400, "فایل ویس خالی است")
        ok(obj("url" to c.state.keep("voice", c.header("x-file-name") ?: "voice.m4a", c.raw, "audio/mp4")))
    }
    post("/api/portfolio/docs") { c ->
        c.publisher()
        val (name, type, data) = c.part("file")
        ok(obj("url" to c.state.keep("docs", name, data, type), "name" to name, "size" to data.size))
    }
    post("/api/admin/doc-upload") { c ->
        c.publisher()
        val name = c.header("x-file-name") ?: throw Halt(400, "نام فایل فرستاده نشد")
        if (c.raw.isEmpty()) throw Halt(400, "فایل خالی است")
        ok(obj("url" to c.state.keep("docs", name, c.raw, docType(name)), "name" to name, "size" to c.raw.size))
    }

    post("/api/portfolio/attachments") { c ->
        c.publisher()
        val s = c.state
        val b = c.body
        val symbol = b.text("symbol") ?: throw Halt(400, "نماد را وارد کنید")
        // The row named, else the symbol's latest row.
        val p = b.text("itemId")?.let { postOf(s, it) } ?: s.posts.lastOrNull { StandInState.norm(it.optString("symbol")) == StandInState.norm(symbol) }
            ?: throw Halt(404, "«$symbol» در سیگنال‌ها نیست")
        val next = JSONObject(p.toString())
        b.text("text")?.let { next.put("note", it).put("noteEntities", b.optJSONArray("textEntities") ?: JSONArray()) }
        b.text("voicePath")?.let { next.put("voicePath", it).put("voiceDuration", b.num("voiceDuration") ?: 0.0).put("voiceBars", b.optJSONArray("voiceBars") ?: JSONArray()) }
        b.text("imagePath")?.let { next.put("imagePaths", (next.optJSONArray("imagePaths") ?: JSONArray()).put(it)) }
        if (next.toString() == p.toString()) throw Halt(400, "پیوستی فرستاده نشد")
        checkPost(s, next)
        s.posts[s.posts.indexOf(p)] = next.put("updatedAt", iso(now()))
        published(s, "content")
        ok(obj("id" to p.getString("id")))
    }
    post("/api/portfolio/files") { c ->
        c.publisher()
        val b = c.body
        val (path, name) = docOf(c.state, b)
        val list = filesHolder(c.state, b.text("videoId"), b.text("itemId") ?: b.text("groupId"), b.text("voiceId"))
        if ((0 until list.length()).any { list.getJSONObject(it).optString("path") == path }) throw Halt(400, "این فایل قبلا پیوست شده است")
        list.put(obj("path" to path, "name" to name, "size" to (b.num("size")?.toLong() ?: c.state.files[path]!!.data.size.toLong()), "at" to iso(now())))
        c.state.feedRevision++
        ok(obj("path" to path))
    }
    delete("/api/portfolio/files") { c ->
        c.publisher()
        val path = c.query["path"] ?: throw Halt(400, "مسیر فایل مشخص نیست")
        val list = filesHolder(c.state, c.query["videoId"], c.query["itemId"], c.query["voiceId"])
        val at = (0 until list.length()).firstOrNull { list.getJSONObject(it).optString("path") == path } ?: throw Halt(404, "این فایل پیوست نیست")
        list.remove(at)
        c.state.feedRevision++
        ok(null)
    }

    post("/api/market-voice") { c ->
        c.publisher()
        val s = c.state
        val b = c.body
        val v = JSONObject().put("id", s.newId("mv"))
        VOICE_FIELDS.filter(b::has).forEach { v.put(it, b.get(it)) }
        v.put("imagePaths", b.optJSONArray("imagePaths") ?: JSONArray()).put("files", filesOf(s, b.optJSONArray("files")))
        if (v.text("text") == null && v.text("voicePath") == null && v.getJSONArray("imagePaths").length() == 0 && v.getJSONArray("files").length() == 0)
            throw Halt(400, "متن، ویس یا تصویری برای انتشار نیست")
        checkMedia(s, v)
        val at = iso(now())
        s.voices += v.put("createdAt", at).put("publishedAt", at)
        published(s, "content")
        ok(obj("id" to v.getString("id")))
    }
    put("/api/market-voice/{id}") { c ->
        c.publisher()
        val v = voiceOf(c.state, c.args[0])
        val text = if (c.body.has("text")) c.body.text("text") else v.text("text")
        if (text == null && v.text("voicePath") == null && (v.optJSONArray("imagePaths")?.length() ?: 0) == 0) throw Halt(400, "متن خالی است")
        v.put("text", wire(text)).put("textEntities", c.body.optJSONArray("textEntities") ?: JSONArray())
        c.state.feedRevision++
        ok(obj("id" to v.getString("id")))
    }
    delete("/api/market-voice/{id}") { c ->
        c.publisher()
        c.state.voices.remove(voiceOf(c.state, c.args[0]))
        c.state.feedRevision++
        ok(null)
    }

    get("/api/portfolio/trade-batch") { c ->
        c.publisher()
        val s = c.state
        fun n(kind: String) = s.batch.count { it == kind }
        ok(obj("pending" to obj("total" to s.batch.size, "buy" to n("buy"), "sell" to n("sell"), "sellPartial" to n("sellPartial"), "content" to n("content")),
            "recipients" to obj("total" to recipients(s)), "smsEnabled" to true, "patternSet" to true, "blocked" to null, "eventKey" to s.batchKey))
    }
    post("/api/portfolio/trade-batch") { c ->
        c.publisher()
        val s = c.state
        if (!c.body.optBoolean("confirm")) throw Halt(400, "ارسال تأیید نشد")
        val key = s.batchKey ?: throw Halt(400, "فهرستی برای ارسال نیست")
        val n = recipients(s)
        s.batch.clear(); s.batchKey = null
        ok(obj("queued" to n, "code" to key, "message" to "پیامک برای $n گیرنده در صف نشست."))
    }
    delete("/api/portfolio/trade-batch") { c ->
        c.publisher()
        val s = c.state
        if (s.batchKey == null) throw Halt(400, "فهرستی برای بستن نیست")
        if (c.query["key"] != s.batchKey) throw Halt(409, "فهرست تغییر کرده؛ دوباره باز کنید")
        val n = s.batch.size
        s.batch.clear(); s.batchKey = null
        ok(obj("message" to "فهرست $n موردی بدون پیامک بسته شد."))
    }

    // After the fixed paths above, which the {id} pattern would also match.
    post("/api/portfolio") { c -> createPost(c) }
    put("/api/portfolio/{id}") { c -> editPost(c) }
    delete("/api/portfolio/{id}") { c ->
        c.publisher()
        c.state.posts.remove(postOf(c.state, c.args[0]))
        c.state.feedRevision++
        ok(null)
    }

    get("/api/app/v6/sys-pins") { c ->
        val u = c.user()
        val pins = JSONObject()
        SYS_CHATS.forEach { id -> c.state.sysPins[id]?.takeIf { it.isNotEmpty() }?.let { pins.put(id, wire(it)) } }
        obj("success" to true, "pins" to pins, "chats" to sysProfiles(c.state, u))
    }
    post("/api/app/v6/sys-pins") { c ->
        c.publisher()
        val chat = c.body.text("chat")?.takeIf { it in SYS_CHATS } ?: throw Halt(400, "این گفتگو پین ندارد")
        val key = c.body.text("key") ?: throw Halt(400, "ردیف مشخص نیست")
        val pins = c.state.sysPins.getOrPut(chat) { ArrayList() }
        pins.remove(key)
        if (c.body.optBoolean("pinned")) pins += key
        obj("success" to true, "pins" to pins.toList())
    }
    get("/api/app/v6/sys-chats") { c -> obj("success" to true, "chats" to sysProfiles(c.state, c.user())) }

    get("/api/app/v6/channels/{key}/profile") { c -> val (p, edit) = c.profile(c.args[0]); obj("success" to true, "profile" to profileJson(c.args[0], p, edit)) }
    patch("/api/app/v6/channels/{key}/profile") { c ->
        val p = c.editableProfile(c.args[0])
        val b = c.body
        val about = if (b.has("about")) b.optString("about").trim() else p.about
        if (about.length > ABOUT_MAX) throw Halt(400, "توضیح حداکثر $ABOUT_MAX نویسه است")
        val title = if (b.has("title")) b.optString("title").trim() else p.title
        if (title.length > 64) throw Halt(400, "عنوان حداکثر ۶۴ نویسه است")
        val color = if (b.has("color")) b.text("color")?.also { if (!HEX_COLOR.matches(it)) throw Halt(400, "رنگ نامعتبر است") } else p.color
        p.about = about; p.title = title; p.color = color
        if (b.has("protectContent")) p.protect = b.optBoolean("protectContent")
        c.state.feedRevision++
        obj("success" to true, "profile" to profileJson(c.args[0], p, true))
    }
    post("/api/app/v6/channels/{key}/photos") { c ->
        val p = c.editableProfile(c.args[0])
        if (c.raw.size > MAX_PHOTO_BYTES) throw Halt(413, "حجم عکس بیشتر از ۴ مگابایت است")
        if (p.photos.size >= MAX_PHOTOS) throw Halt(400, "حداکثر $MAX_PHOTOS عکس")
        val img = ImageIO.read(ByteArrayInputStream(c.raw)) ?: throw Halt(400, "تصویر خوانده نشد")
        val path = c.state.keep("channels", c.args[0] + ".jpg", c.raw, c.header("Content-Type") ?: "image/jpeg")
        val photo = obj("id" to c.state.newId("ph"), "path" to path, "width" to img.width, "height" to img.height, "size" to c.raw.size, "createdAt" to now())
        p.photos.add(0, photo)
        obj("success" to true, "photo" to photo, "profile" to profileJson(c.args[0], p, true))
    }
    patch("/api/app/v6/channels/{key}/photos/{id}") { c ->
        val p = c.editableProfile(c.args[0])
        val photo = p.photos.firstOrNull { it.optString("id") == c.args[1] } ?: throw Halt(404, "عکس پیدا نشد")
        if (c.body.optBoolean("main")) { p.photos.remove(photo); p.photos.add(0, photo) }
        obj("success" to true, "profile" to profileJson(c.args[0], p, true))
    }
    delete("/api/app/v6/channels/{key}/photos/{id}") { c ->
        val p = c.editableProfile(c.args[0])
        if (!p.photos.removeIf { it.optString("id") == c.args[1] }) throw Halt(404, "عکس پیدا نشد")
        obj("success" to true, "profile" to profileJson(c.args[0], p, true))
    }
}

internal fun now() = System.currentTimeMillis()

/** The signed-in user when a publisher; 403 otherwise. */
internal fun Call.publisher(): User = user().also { if (it.phone !in state.publishers) throw Halt(403, "این حساب اجازه انتشار ندارد") }

/** Keeps [data] under `/uploads/[dir]/` with an ASCII name kept from [name], and returns its path. */
internal fun StandInState.keep(dir: String, name: String, data: ByteArray, type: String): String {
    val safe = name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(60).ifBlank { "file" }
    val path = "/uploads/$dir/${newId("f")}-$safe"
    files[path] = Bytes(data, type)
    return path
}

internal fun docType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "pdf" -> "application/pdf"; "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "txt" -> "text/plain"
    else -> "application/octet-stream"
}

/** The part [field] of a multipart/form-data body: its file name, type and bytes. */
internal fun Call.part(field: String): Triple<String, String, ByteArray> {
    val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        ?.takeIf { it.isNotEmpty() } ?: throw Halt(400, "فرم چندبخشی نیست")
    // ISO-8859-1 maps every byte to one char, so the file bytes come back as they were.
    for (chunk in String(raw, Charsets.ISO_8859_1).split("--$boundary")) {
        val head = chunk.substringBefore("\r\n\r\n", "")
        if (!head.contains("name=\"$field\"")) continue
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: field
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
        val data = chunk.substring(head.length + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (data.isEmpty()) throw Halt(400, "فایل خالی است")
        return Triple(String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8), type, data)
    }
    throw Halt(400, "فایل فرستاده نشد")
}

/** Something was published: the feed moves on and the trade batch gains a [kind] row. */
internal fun published(s: StandInState, kind: String) {
    s.feedRevision++
    s.batch += kind
    if (s.batchKey == null) s.batchKey = s.newId("batch-")
}

/** Who an SMS of the batch goes to: users with a swing plan and a basket's SMS on. */
private fun recipients(s: StandInState) = s.users.values.count { u -> s.hasPlan(u) && (u.baskets.isEmpty() || u.baskets.values.any { it.first }) }

private fun postOf(s: StandInState, id: String) = s.posts.firstOrNull { it.optString("id") == id } ?: throw Halt(404, "این پست پیدا نشد")
private fun voiceOf(s: StandInState, id: String) = s.voices.firstOrNull { it.optString("id") == id } ?: throw Halt(404, "این پیام پیدا نشد")

/** A document path in a body: uploaded under /uploads/docs/, with its shown name. */
private fun docOf(s: StandInState, b: JSONObject): Pair<String, String> {
    val path = b.text("path")?.takeIf { it.startsWith("/uploads/docs/") && it in s.files } ?: throw Halt(400, "فایل بارگذاری‌شده پیدا نشد")
    return path to (b.text("name") ?: path.substringAfterLast('/'))
}

/** A `files` array of a body as kept: uploaded documents only, each with its time. */
private fun filesOf(s: StandInState, a: JSONArray?): JSONArray = JSONArray().apply {
    for (i in 0 until (a?.length() ?: 0)) {
        val f = a!!.getJSONObject(i)
        val (path, name) = docOf(s, f)
        put(obj("path" to path, "name" to name, "size" to (f.num("size")?.toLong() ?: s.files[path]!!.data.size.toLong()), "at" to iso(now())))
    }
}

/** The `files` array of the post, note or video a files call names. */
internal fun filesHolder(s: StandInState, videoId: String?, itemId: String?, voiceId: String?): JSONArray {
    val o = when {
        videoId != null -> (s.videos + s.clips).firstOrNull { it.optString("id") == videoId } ?: throw Halt(404, "ویدیو پیدا نشد")
        itemId != null -> postOf(s, itemId)
        voiceId != null -> voiceOf(s, voiceId)
        else -> throw Halt(400, "پست، پیام یا ویدیو مشخص نیست")
    }
    return o.optJSONArray("files") ?: JSONArray().also { o.put("files", it) }
}

/** Voice and image paths of a post or note must be files uploaded here. */
private fun checkMedia(s: StandInState, p: JSONObject) {
    p.text("voicePath")?.let { if (it !in s.files) throw Halt(400, "ویس بارگذاری‌شده پیدا نشد") }
    val imgs = p.optJSONArray("imagePaths") ?: return
    if (imgs.length() > 3) throw Halt(400, "حداکثر ۳ نمودار")
    for (i in 0 until imgs.length()) if (imgs.optString(i) !in s.files) throw Halt(400, "نمودار بارگذاری‌شده پیدا نشد")
}

/** The rules a post must keep after any change. */
private fun checkPost(s: StandInState, p: JSONObject) {
    if (p.text("symbol") == null) throw Halt(400, "نماد را وارد کنید")
    if (p.optString("status") == "BOUGHT" && ((p.num("buyPrice") ?: 0.0) <= 0 || (p.num("amount") ?: 0.0) <= 0))
        throw Halt(400, "قیمت خرید و مبلغ سرمایه‌گذاری را وارد کنید")
    val lo = p.num("entryLow"); val hi = p.num("entryHigh")
    if (lo != null && hi != null && lo > hi) throw Halt(400, "ابتدای محدوده ورود از انتهای آن بیشتر است")
    val stop = p.num("stopLoss"); val target = p.num("takeProfit")
    if (stop != null && target != null && stop >= target) throw Halt(400, "حد ضرر باید کمتر از حد سود باشد")
    p.text("basket")?.let { if (it !in BASKETS) throw Halt(400, "سبد نامعتبر است") }
    checkMedia(s, p)
    p.num("amount")?.takeIf { p.optString("status") == "BOUGHT" && p.text("basket") != null }?.let { p.put("weightPercent", it / BASKET_CAPITAL * 100) }
}

/** Copies the post fields a body carries onto [p]; a null voice clears its length and bars too. */
private fun take(p: JSONObject, b: JSONObject) {
    POST_FIELDS.filter(b::has).forEach { p.put(it, b.get(it)) }
    if (b.has("voicePath") && b.isNull("voicePath")) { p.remove("voiceDuration"); p.remove("voiceBars") }
}

private fun createPost(c: Call): JSONObject {
    c.publisher()
    val s = c.state
    val b = c.body
    val status = b.text("status")?.uppercase()?.takeIf { it == "BOUGHT" || it == "WATCHLIST" } ?: throw Halt(400, "وضعیت نامعتبر است")
    val at = iso(now())
    val p = JSONObject().put("id", s.newId("sig")).put("createdAt", at)
    take(p, b)
    p.put("status", status).put("imagePaths", b.optJSONArray("imagePaths") ?: JSONArray()).put("files", filesOf(s, b.optJSONArray("files")))
    if (status == "BOUGHT") p.put("buyDate", at)
    checkPost(s, p)
    s.posts += p.put("updatedAt", at).put("publishedAt", at).put("actionAt", at)
    published(s, if (status == "BOUGHT") "buy" else "content")
    return ok(obj("id" to p.getString("id"))).put("partial", false)
}

private fun editPost(c: Call): JSONObject {
    c.publisher()
    val s = c.state
    val b = c.body
    val p = postOf(s, c.args[0])
    if (b.optString("status") == "SOLD") return sellPost(s, p, b)
    val next = JSONObject(p.toString())
    take(next, b)
    val at = iso(now())
    val status = next.optString("status")
    if (status != "BOUGHT" && status != "WATCHLIST" && status != p.optString("status")) throw Halt(400, "وضعیت نامعتبر است")
    val converted = status == "BOUGHT" && p.optString("status") != "BOUGHT"
    if (converted) next.put("buyDate", at).put("actionAt", at).put("publishedAt", at)
    checkPost(s, next)
    s.posts[s.posts.indexOf(p)] = next.put("updatedAt", at)
    if (converted) published(s, "buy") else s.feedRevision++
    return ok(obj("id" to p.getString("id"))).put("partial", false)
}

/** Sells all of an open row, or a part of it as a new sold row split from it. */
private fun sellPost(s: StandInState, p: JSONObject, b: JSONObject): JSONObject {
    if (p.optString("status") != "BOUGHT") throw Halt(400, "«${p.optString("symbol")}» موقعیت باز ندارد")
    val price = b.num("sellPrice")?.takeIf { it > 0 } ?: throw Halt(400, "قیمت فروش را وارد کنید")
    val amount = p.num("amount") ?: 0.0
    val shares = amount / ((p.num("buyPrice") ?: 1.0) / 10)
    val part = b.num("sellAmount")?.let { it / amount } ?: b.num("sellShares")?.let { it / shares } ?: 1.0
    if (part <= 0 || part > 1.005) throw Halt(400, "بیشتر از موقعیت باز است")
    val partial = part < PARTIAL_SELL_MAX
    val at = iso(now())
    val sold = if (partial) JSONObject(p.toString()).put("id", s.newId("sig")).put("splitFromId", p.getString("id"))
        .put("amount", amount * part).put("imagePaths", JSONArray()).put("files", JSONArray()).also {
            it.remove("note"); it.remove("noteEntities"); it.remove("voicePath"); it.remove("voiceDuration"); it.remove("voiceBars")
        } else JSONObject(p.toString())
    take(sold, b)
    sold.put("status", "SOLD").put("sellPrice", price).put("sellDate", at).put("soldPercent", minOf(part, 1.0) * 100)
        .put("updatedAt", at).put("publishedAt", at).put("actionAt", at)
    checkPost(s, sold)
    val i = s.posts.indexOf(p)
    if (partial) {
        p.put("amount", amount - amount * part).put("updatedAt", at)
        p.num("weightPercent")?.let { p.put("weightPercent", it * (1 - part)); sold.put("weightPercent", it * part) }
        s.posts.add(i + 1, sold)
    } else s.posts[i] = sold
    published(s, if (partial) "sellPartial" else "sell")
    return ok(obj("id" to sold.getString("id"))).put("partial", partial)
}

private fun sysProfiles(s: StandInState, u: User) = SYS_CHATS.map { profileJson("sys-$it", s.profiles.getOrPut("sys-$it") { ChatProfile() }, u.phone in s.publishers) }

/** The profile behind [key] (`sys-<chat>` or a channel id) and whether the user may edit it. */
internal fun Call.profile(key: String): Pair<ChatProfile, Boolean> {
    val u = user()
    if (key.startsWith("sys-") && key.removePrefix("sys-") in SYS_CHATS) return state.profiles.getOrPut(key) { ChatProfile() } to (u.phone in state.publishers)
    state.channels.firstOrNull { it.id == key && canView(state, u, it) }?.let { return it.profile to manages(state, u, it) }
    throw Halt(404, "این گفتگو پیدا نشد")
}

private fun Call.editableProfile(key: String): ChatProfile = profile(key).also { if (!it.second) throw Halt(403, "اجازه ویرایش این گفتگو را ندارید") }.first

internal fun profileJson(key: String, p: ChatProfile, canEdit: Boolean) = obj(
    "key" to key, "about" to p.about, "photos" to p.photos.toList(), "canEdit" to canEdit,
    "limits" to obj("maxPhotos" to MAX_PHOTOS, "aboutMax" to ABOUT_MAX, "maxBytes" to MAX_PHOTO_BYTES),
    "title" to p.title, "color" to p.color, "protectContent" to p.protect,
)
