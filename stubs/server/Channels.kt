// A stand-in for the app's backend, written from the client's calls (net/V6Channels and
// v6/server/OutboxMedia): server channels. The list and its long poll, message pages (latest,
// before, after, since a rev, pinned, scheduled) and their long poll, posting with media, replies,
// edits, deletes, forwards, read marks and mutes kept per user, creating, editing and archiving channels with
// their access (free, plans, members), admins, the access options, and locked channels for users
// without the plan (buying one goes through the payment stand-in and stays unpaid).
package stubs.server

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

private const val BASE = "/api/app/v6/channels"
private const val MAX_WAIT_S = 10
private val KINDS = setOf("text", "voice", "image", "photo", "video", "file")
private val MOBILE_NO = Regex("09\\d{9}")

/** A channel: its profile (title, about, colour, protection, photos), access, admins by phone, messages and per-user marks. */
internal class Channel(val id: String, val owner: String?, val createdAt: Long) {
    val profile = ChatProfile()
    var free = true
    var plans: List<String> = emptyList()
    var members = false
    var archived = false
    val admins = LinkedHashSet<String>()
    /** Messages in their wire form, `seq` null while scheduled; a deleted one stays as a tombstone. */
    val messages = ArrayList<JSONObject>()
    var seq = 0L
    var rev = 0L
    /** User id → last seq read; user ids with the channel muted. */
    val read = HashMap<String, Long>()
    val muted = HashSet<String>()
}

internal fun manages(s: StandInState, u: User, ch: Channel) = ch.owner == u.phone || u.phone in s.publishers
internal fun canPost(s: StandInState, u: User, ch: Channel) = manages(s, u, ch) || u.phone in ch.admins
internal fun canView(s: StandInState, u: User, ch: Channel) = canPost(s, u, ch) ||
    (!ch.archived && (ch.free || ch.plans.any { holds(s, u, it) }))

/** The app's built-in access keys beside the "plan:<id>" ones: swing VIP and deep analysis holders (bronze and fundamental are the website's). */
private val BUILT_IN = setOf("vip", "daily", "bronze", "fundamental")

private fun holds(s: StandInState, u: User, key: String) = key.removePrefix("plan:") == s.plans[u.phone] ||
    (key == "vip" && s.hasPlan(u)) || (key == "daily" && s.plans[u.phone] == "DeepAnalysis")

/** The channel a user may see in the list: readable ones, and locked ones that sell access. */
private fun listed(s: StandInState, u: User, ch: Channel) = canView(s, u, ch) || (!ch.archived && ch.plans.isNotEmpty())

internal fun Routes.channelRoutes() {
    get("/api/app/v6/channels/access-options") { c -> c.user(); obj("success" to true, "options" to PLANS.map { optionJson(it) }) }

    get(BASE) { c ->
        val s = c.state
        val u = c.user()
        s.channels.forEach { due(it) }
        obj("success" to true, "channels" to s.channels.filter { listed(s, u, it) }.map { channelJson(s, u, it) },
            "canCreate" to (u.phone in s.publishers), "userId" to u.id)
    }
    post("$BASE/live") { c ->
        val s = c.state
        val u = c.user()
        val revs = c.body.optJSONObject("revs") ?: throw Halt(400, "revs خالی است")
        val wait = c.body.optInt("wait", MAX_WAIT_S).coerceIn(0, MAX_WAIT_S) * 1000L
        val watched = s.channels.filter { revs.has(it.id) && canView(s, u, it) }
        fun changed() = watched.onEach { due(it) }.filter { it.rev > revs.optLong(it.id) }
        val from = now()
        c.await(wait) { changed().isNotEmpty() }
        obj("success" to true, "live" to live(from), "changed" to changed().map { ch ->
            obj("id" to ch.id, "lastRev" to ch.rev, "lastSeq" to ch.seq, "unread" to unread(u, ch), "lastMessageAt" to lastOf(ch)?.get("publishedAt"), "lastMessage" to lastOf(ch)?.let(::preview))
        })
    }
    post(BASE) { c ->
        val s = c.state
        val u = c.user()
        if (u.phone !in s.publishers) throw Halt(403, "اجازه ساختن کانال را ندارید")
        val ch = Channel(s.newId("ch"), u.phone, now())
        edit(s, ch, c.body)
        s.channels += ch
        obj("success" to true, "channel" to channelJson(s, u, ch))
    }
    patch("$BASE/{id}") { c ->
        val (u, ch) = c.managed()
        edit(c.state, ch, c.body)
        ch.rev++
        obj("success" to true, "channel" to channelJson(c.state, u, ch))
    }
    post("$BASE/{id}/archive") { c ->
        val (_, ch) = c.managed()
        ch.archived = c.body.optBoolean("archived", true)
        ch.rev++
        obj("success" to true)
    }

    get("$BASE/{id}/messages") { c ->
        val (u, ch) = c.readable()
        page(c, u, ch)
    }
    get("$BASE/{id}/messages/live") { c ->
        val (u, ch) = c.readable()
        val rev = c.query["rev"]?.toLongOrNull() ?: throw Halt(400, "rev مشخص نیست")
        val wait = (c.query["wait"]?.toIntOrNull() ?: MAX_WAIT_S).coerceIn(0, MAX_WAIT_S) * 1000L
        val from = now()
        c.await(wait) { due(ch); ch.rev > rev || !canView(c.state, u, ch) }
        if (!canView(c.state, u, ch)) throw Halt(403, "برای خواندن این کانال اشتراک لازم است")
        page(c, u, ch, rev).put("live", live(from))
    }
    post("$BASE/{id}/messages") { c -> postMessage(c) }
    patch("$BASE/{id}/messages/{msg}") { c ->
        val (u, ch) = c.readable()
        val m = c.ownMessage(u, ch)
        val text = c.body.optString("text").trim()
        if (text.isEmpty() && m.optString("kind") == "text") throw Halt(400, "متن پیام خالی است")
        m.put("text", text).put("entities", c.body.optJSONArray("entities") ?: JSONArray()).put("editedAt", now())
        c.body.text("title")?.let { t -> m.optJSONObject("media")?.put("title", t) }
        m.put("rev", ++ch.rev)
        obj("success" to true, "message" to m)
    }
    delete("$BASE/{id}/messages/{msg}") { c ->
        val (u, ch) = c.readable()
        val m = c.ownMessage(u, ch)
        for (k in listOf("media", "replyTo", "entities")) m.remove(k)
        m.put("deleted", true).put("text", "").put("rev", ++ch.rev)
        obj("success" to true)
    }
    post("$BASE/{id}/messages/{msg}/forward") { c ->
        val s = c.state
        val (u, from) = c.readable()
        if (from.profile.protect) throw Halt(403, "پیام‌های این کانال هدایت نمی‌شوند")
        val m = from.messages.firstOrNull { it.getString("id") == c.args[1] && !it.isNull("seq") && !it.optBoolean("deleted") } ?: throw Halt(404, "پیام پیدا نشد")
        val to = s.channels.firstOrNull { it.id == c.body.text("to") && !it.archived && canPost(s, u, it) } ?: throw Halt(403, "اجازه ارسال در این کانال را ندارید")
        val copy = JSONObject(m.toString()).put("id", s.newId("m")).put("seq", ++to.seq).put("publishedAt", now()).put("editedAt", JSONObject.NULL)
            .put("pinned", false).put("replyTo", JSONObject.NULL).put("authorId", u.id).put("authorName", u.name).put("clientId", JSONObject.NULL)
            .put("forwardedFrom", obj("channelId" to from.id, "messageId" to m.get("id"), "seq" to m.get("seq"), "title" to from.profile.title))
        to.messages += copy
        copy.put("rev", ++to.rev)
        obj("success" to true, "message" to copy)
    }
    post("$BASE/{id}/read") { c ->
        val (u, ch) = c.readable()
        val seq = c.body.num("seq")?.toLong() ?: throw Halt(400, "seq مشخص نیست")
        ch.read[u.id] = maxOf(ch.read[u.id] ?: 0L, seq.coerceAtMost(ch.seq))
        obj("success" to true, "unread" to unread(u, ch))
    }
    post("$BASE/{id}/mute") { c ->
        val (u, ch) = c.readable()
        if (c.body.optBoolean("muted")) ch.muted += u.id else ch.muted -= u.id
        obj("success" to true)
    }
    post("$BASE/{id}/media") { c ->
        val (u, ch) = c.readable()
        if (!canPost(c.state, u, ch)) throw Halt(403, "اجازه ارسال در این کانال را ندارید")
        if (c.raw.isEmpty()) throw Halt(400, "فایل خالی است")
        if (c.raw.size > 200L * 1024 * 1024) throw Halt(413, "حجم فایل بیشتر از ۲۰۰ مگابایت است")
        val name = c.header("x-file-name") ?: "file"
        val path = c.state.keep("channel-media", name, c.raw, c.header("Content-Type") ?: docType(name))
        obj("success" to true, "media" to mediaOf(c.state, path, JSONObject().put("name", name)))
    }

    get("$BASE/{id}/admins") { c ->
        val (_, ch) = c.managed()
        obj("success" to true, "admins" to ch.admins.map { p -> obj("phone" to p, "userName" to c.state.users[p]?.name, "accountExists" to (p in c.state.users)) })
    }
    post("$BASE/{id}/admins") { c ->
        val (_, ch) = c.managed()
        val phone = c.body.text("phone")?.takeIf(MOBILE_NO::matches) ?: throw Halt(400, "شماره موبایل باید ۱۱ رقم باشد و با ۰۹ شروع شود")
        if (phone == ch.owner || !ch.admins.add(phone)) throw Halt(400, "این شماره از قبل مدیر کانال است")
        ch.rev++
        obj("success" to true)
    }
    delete("$BASE/{id}/admins/{phone}") { c ->
        val (_, ch) = c.managed()
        if (!ch.admins.remove(c.args[1])) throw Halt(404, "این شماره مدیر کانال نیست")
        ch.rev++
        obj("success" to true)
    }
}

/** The channel in the path and the user, when the user may read it: 404 unknown, 403 locked. */
private fun Call.readable(): Pair<User, Channel> {
    val u = user()
    val ch = state.channels.firstOrNull { it.id == args[0] && listed(state, u, it) } ?: throw Halt(404, "کانال پیدا نشد")
    if (!canView(state, u, ch)) throw Halt(403, "برای خواندن این کانال اشتراک لازم است")
    due(ch)
    return u to ch
}

private fun Call.managed(): Pair<User, Channel> {
    val u = user()
    val ch = state.channels.firstOrNull { it.id == args[0] } ?: throw Halt(404, "کانال پیدا نشد")
    if (!manages(state, u, ch)) throw Halt(403, "اجازه مدیریت این کانال را ندارید")
    return u to ch
}

/** The message in the path, when the user wrote it or manages the channel. */
private fun Call.ownMessage(u: User, ch: Channel): JSONObject {
    val m = ch.messages.firstOrNull { it.getString("id") == args[1] && !it.optBoolean("deleted") } ?: throw Halt(404, "پیام پیدا نشد")
    if (m.optString("authorId") != u.id && !manages(state, u, ch)) throw Halt(403, "اجازه تغییر این پیام را ندارید")
    return m
}

/** Publishes the scheduled messages whose time has come. */
private fun due(ch: Channel) {
    ch.messages.filter { it.isNull("seq") && it.optLong("scheduledAt") <= now() }.sortedBy { it.optLong("scheduledAt") }
        .forEach { it.put("seq", ++ch.seq).put("publishedAt", it.getLong("scheduledAt")).put("rev", ++ch.rev) }
}

private fun lastOf(ch: Channel) = ch.messages.lastOrNull { !it.isNull("seq") && !it.optBoolean("deleted") }

private fun preview(m: JSONObject) = obj("id" to m.get("id"), "seq" to m.get("seq"), "kind" to m.get("kind"), "text" to m.optString("text"),
    "publishedAt" to m.opt("publishedAt"), "service" to null)

private fun unread(u: User, ch: Channel) = ch.messages.count {
    !it.isNull("seq") && !it.optBoolean("deleted") && it.getLong("seq") > (ch.read[u.id] ?: 0L) && it.optString("authorId") != u.id
}

/** The `{live}` block: live on, and how long this answer waited. */
private fun live(from: Long) = obj("off" to false, "busy" to false, "retryAfter" to null, "maxWait" to MAX_WAIT_S, "waited" to now() - from, "next" to 0)

/** A plan the stand-in sells, as a channel access option; every one of them is live. */
private fun optionJson(p: Plan) = obj("key" to "plan:${p.id}", "label" to p.name, "labelEn" to p.id, "kind" to "plan",
    "planId" to p.id, "planName" to p.name, "price" to p.price, "duration" to p.days, "isActive" to true)

internal fun channelJson(s: StandInState, u: User, ch: Channel): JSONObject {
    val view = canView(s, u, ch)
    val last = if (view) lastOf(ch) else null
    return obj("id" to ch.id, "title" to ch.profile.title, "about" to ch.profile.about, "avatarPath" to ch.profile.photos.firstOrNull()?.optString("path"),
        "avatarColor" to ch.profile.color, "sortOrder" to s.channels.indexOf(ch), "protectContent" to ch.profile.protect,
        "canView" to view, "canPost" to canPost(s, u, ch), "canManage" to manages(s, u, ch), "locked" to !view,
        "lockReason" to if (view) null else obj("plans" to PLANS.filter { "plan:${it.id}" in ch.plans }.map { optionJson(it).put("purchase", "direct") }),
        "lastSeq" to ch.seq, "lastRev" to ch.rev, "lastReadSeq" to ch.read[u.id], "unread" to if (view) unread(u, ch) else 0,
        "muted" to (u.id in ch.muted), "mutedUntil" to null, "lastMessageAt" to last?.opt("publishedAt"), "lastMessage" to last?.let(::preview),
        "settings" to obj("accessFree" to ch.free, "accessPlans" to ch.plans, "accessMembers" to ch.members),
        "archived" to ch.archived, "createdAt" to ch.createdAt)
}

/** Applies a channel draft: title, about, colour, protection and who may read. */
private fun edit(s: StandInState, ch: Channel, b: JSONObject) {
    val title = b.text("title") ?: throw Halt(400, "نام کانال را بنویسید")
    if (title.length > 64) throw Halt(400, "نام کانال حداکثر ۶۴ نویسه است")
    val about = b.optString("about").trim()
    if (about.length > 700) throw Halt(400, "توضیح حداکثر ۷۰۰ نویسه است")
    val color = b.text("avatarColor")?.also { if (!Regex("^#[0-9A-Fa-f]{6}$").matches(it)) throw Halt(400, "رنگ نامعتبر است") }
    val set = b.optJSONObject("settings") ?: JSONObject()
    val free = set.optBoolean("accessFree", true)
    val plans = set.optJSONArray("accessPlans")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty().distinct()
    plans.firstOrNull { key -> key !in BUILT_IN && PLANS.none { "plan:${it.id}" == key } }?.let { throw Halt(400, "پلن «$it» شناخته نیست") }
    // With no way in switched on, only the channel's admins read it.
    val members = set.optBoolean("accessMembers")
    ch.profile.title = title; ch.profile.about = about; ch.profile.color = color
    ch.profile.protect = b.optBoolean("protectContent", ch.profile.protect)
    ch.free = free; ch.plans = if (free) emptyList() else plans; ch.members = members
}

/** A message page of the mode the query asks for; with [sinceRev] what changed after that rev. */
private fun page(c: Call, u: User, ch: Channel, sinceRev: Long? = c.query["sinceRev"]?.toLongOrNull()): JSONObject {
    val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
    val shown = ch.messages.filter { !it.isNull("seq") && !it.optBoolean("deleted") }
    val q = c.query
    val (list, more) = when {
        sinceRev != null -> ch.messages.filter { !it.isNull("seq") && it.getLong("rev") > sinceRev }.sortedBy { it.getLong("rev") }.let { it.take(limit) to (it.size > limit) }
        q["before"] != null -> shown.filter { it.getLong("seq") < q["before"]!!.toLong() }.let { it.takeLast(limit) to (it.size > limit) }
        q["after"] != null -> shown.filter { it.getLong("seq") > q["after"]!!.toLong() }.let { it.take(limit) to (it.size > limit) }
        q["pinned"] == "1" -> shown.filter { it.optBoolean("pinned") }.takeLast(limit) to false
        q["scheduled"] == "1" -> (if (canPost(c.state, u, ch)) ch.messages.filter { it.isNull("seq") } else emptyList()).take(limit) to false
        else -> shown.takeLast(limit) to (shown.size > limit)
    }
    return obj("success" to true, "messages" to list, "hasMore" to more, "lastRev" to ch.rev, "lastSeq" to ch.seq,
        "canPost" to canPost(c.state, u, ch), "protectContent" to ch.profile.protect)
}

/** An uploaded file as a message's media: what the stand-in can read of it, else what the client said. */
private fun mediaOf(s: StandInState, path: String, said: JSONObject): JSONObject {
    val f = s.files[path] ?: throw Halt(400, "فایل پیام بارگذاری نشده است")
    val o = obj("path" to path, "size" to f.data.size, "mime" to f.type, "name" to said.text("name"), "durationSec" to said.num("durationSec"),
        "bars" to (said.optJSONArray("bars") ?: JSONArray()), "width" to said.opt("width"), "height" to said.opt("height"), "title" to said.text("title"))
    mp4Seconds(f.data)?.let { o.put("durationSec", it) }
    if (f.type.startsWith("image/")) ImageIO.read(ByteArrayInputStream(f.data))?.let { o.put("width", it.width).put("height", it.height) }
    return o
}

private fun postMessage(c: Call): JSONObject {
    val s = c.state
    val (u, ch) = c.readable()
    if (!canPost(s, u, ch)) throw Halt(403, "اجازه ارسال در این کانال را ندارید")
    val b = c.body
    // A retried send comes back as the message it already made.
    val clientId = b.text("clientId")
    ch.messages.firstOrNull { clientId != null && it.optString("clientId") == clientId && it.optString("authorId") == u.id }
        ?.let { return obj("success" to true, "message" to it) }
    val kind = b.text("kind")?.takeIf { it in KINDS } ?: throw Halt(400, "نوع پیام نامعتبر است")
    val text = b.optString("text").trim()
    val media = b.optJSONObject("media")?.let { m -> mediaOf(s, m.text("path") ?: throw Halt(400, "فایل پیام بارگذاری نشده است"), m) }
    if (kind == "text" && text.isEmpty()) throw Halt(400, "پیام خالی فرستاده نمی‌شود")
    if (kind != "text" && media == null) throw Halt(400, "فایل پیام بارگذاری نشده است")
    val reply = b.text("replyToId")?.let { r -> ch.messages.firstOrNull { it.getString("id") == r && !it.isNull("seq") } ?: throw Halt(400, "پیامی که به آن پاسخ داده‌اید پیدا نشد") }
    val at = b.num("scheduledAt")?.toLong()?.takeIf { it > now() }
    val m = obj("id" to s.newId("m"), "seq" to null, "rev" to 0, "deleted" to false, "kind" to kind, "text" to text,
        "entities" to (b.optJSONArray("entities") ?: JSONArray()), "media" to media, "pinned" to false, "publishedAt" to null, "editedAt" to null,
        "silent" to b.optBoolean("silent"), "scheduledAt" to at, "authorName" to u.name,
        "replyTo" to reply?.let { obj("id" to it.get("id"), "seq" to it.get("seq"), "kind" to it.get("kind"), "text" to it.optString("text"), "deleted" to it.optBoolean("deleted")) },
        "forwardedFrom" to null, "authorId" to u.id, "clientId" to clientId, "service" to null)
    ch.messages += m
    if (at == null) m.put("seq", ++ch.seq).put("publishedAt", now())
    m.put("rev", ++ch.rev)
    ch.read[u.id] = maxOf(ch.read[u.id] ?: 0L, m.optLong("seq"))
    return obj("success" to true, "message" to m)
}

/** Channel pushes: messages by others in channels the user reads and has not muted. */
internal fun channelPushes(s: StandInState, u: User): List<Triple<Long, String, JSONObject>> =
    s.channels.filter { canView(s, u, it) && u.id !in it.muted }.flatMap { ch ->
        ch.messages.filter { !it.isNull("seq") && !it.optBoolean("deleted") && it.optString("authorId") != u.id }.map { m ->
            val id = m.getString("id")
            Triple(m.getLong("publishedAt"), "c:ev-$id-${u.id.takeLast(4)}", obj("eventKey" to "CHANNEL_MESSAGE:$id", "kind" to "CHANNEL_MESSAGE",
                "channelId" to ch.id, "silent" to if (m.optBoolean("silent")) "1" else "0", "channel" to "channels",
                "title" to ch.profile.title, "body" to m.optString("text").ifBlank { "پیام تازه" }))
        }
    }

/** Two seed channels of the manager: a free one and one for swing subscribers, each with a few messages. */
internal fun seedChannels(s: StandInState) {
    listOf(
        Triple("آموزش بورس", true, listOf("به کانال آموزش خوش آمدید.", "درس اول: صف خرید و صف فروش چیست؟", "درس دوم: حد ضرر را پیش از خرید تعیین کنید.")),
        Triple("اتاق معامله VIP", false, listOf("برنامه معاملات هفته در این کانال منتشر می‌شود.", "فولاد را تا محدوده حمایت نگه می‌داریم.")),
    ).forEachIndexed { i, (title, free, texts) ->
        val ch = Channel(s.newId("ch"), null, s.sessionMs(s.last - 30))
        ch.profile.title = title
        ch.profile.about = if (free) "درس‌های کوتاه بازار سرمایه برای همه" else "ویژه مشترکان سوئینگ"
        ch.free = free
        if (!free) ch.plans = listOf("plan:SwingVIP", "plan:SwingUpgrade")
        texts.forEachIndexed { k, t -> managerPost(s, ch, t, s.sessionMs(s.last - 10 + k + i)) }
        s.channels += ch
    }
}

/** A text message by the channel's manager (no user of the app), published at [at]. */
internal fun managerPost(s: StandInState, ch: Channel, text: String, at: Long = now()) {
    ch.messages += obj("id" to s.newId("m"), "seq" to ++ch.seq, "rev" to ++ch.rev, "deleted" to false, "kind" to "text", "text" to text,
        "entities" to JSONArray(), "media" to null, "pinned" to false, "publishedAt" to at, "editedAt" to null,
        "silent" to false, "scheduledAt" to null, "authorName" to "مدیر", "replyTo" to null, "forwardedFrom" to null,
        "authorId" to null, "clientId" to null, "service" to null)
}
