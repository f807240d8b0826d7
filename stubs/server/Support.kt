// A stand-in for the app's backend, written from the client's calls: support tickets (list, open,
// thread, reply, files) with a stand-in staff answer written from the ticket, the Telegram bot link
// (save a BotFather token, check it, unlink), codes for turning notifications off, and the push
// catch-up: what was published since the device's cursor and not yet acknowledged.
package stubs.server

import org.json.JSONObject
import stubs.server.StandInState.Companion.iso
import stubs.server.StandInState.Companion.ms

private val BOT_TOKEN = Regex("^\\d{6,12}:[A-Za-z0-9_-]{30,}$")
private val DID = Regex("^[pc]:[A-Za-z0-9_-]{8,40}$")
private val NOTIFY_SETTINGS = setOf("push", "sound_signals", "sound_notes", "wake_screen")
private const val MAX_TICKET_FILE = 10 * 1024 * 1024

/** A support ticket: messages `{id, message, isStaff, user{name}, createdAt}` and files `{filePath, fileName, messageId, fileSize}`. */
internal class Ticket(val id: String, val subject: String, val createdAt: Long) {
    var status = "OPEN"
    var updatedAt = createdAt
    val messages = ArrayList<JSONObject>()
    val attachments = ArrayList<JSONObject>()
}

internal fun Routes.supportRoutes() {
    get("/api/account/tickets") { c ->
        val u = c.user()
        // From the list, the staff answer a ticket only once it has been quiet a moment, so the
        // files sent just after its message are named too (opening the thread answers at once).
        u.tickets.filter { now() - it.updatedAt >= 2_000 }.forEach { answer(it) }
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        ok(obj("tickets" to u.tickets.sortedByDescending { it.updatedAt }.take(limit).map { t ->
            obj("id" to t.id, "subject" to t.subject, "status" to t.status, "createdAt" to iso(t.createdAt), "updatedAt" to iso(t.updatedAt))
        }))
    }
    post("/api/account/tickets") { c ->
        val s = c.state
        val u = c.user()
        val text = c.body.text("message") ?: throw Halt(400, "متن پیام را بنویسید")
        val subject = c.body.text("subject") ?: text.lineSequence().first().take(40)
        val t = Ticket(s.newId("t"), subject, now())
        t.messages += message(s.newId("tm"), text, false, u.name)
        u.tickets += t
        ok(threadOf(t))
    }
    get("/api/account/tickets/{id}") { c -> ok(threadOf(answer(c.ticketOf()))) }
    post("/api/account/tickets/{id}/messages") { c ->
        val t = c.ticketOf()
        if (t.status == "CLOSED") throw Halt(400, "این تیکت بسته شده است")
        val text = c.body.text("message") ?: throw Halt(400, "متن پیام را بنویسید")
        val m = message(c.state.newId("tm"), text, false, c.user().name)
        t.messages += m
        t.status = "OPEN"; t.updatedAt = now()
        ok(obj("id" to m.getString("id")))
    }
    post("/api/account/tickets/{id}/attachments") { c ->
        val t = c.ticketOf()
        val name = c.header("x-file-name") ?: throw Halt(400, "نام فایل فرستاده نشد")
        if (c.raw.isEmpty()) throw Halt(400, "فایل خالی است")
        if (c.raw.size > MAX_TICKET_FILE) throw Halt(413, "حجم فایل بیشتر از ۱۰ مگابایت است")
        val mid = c.header("x-message-id")
        if (mid != null && t.messages.none { it.optString("id") == mid && !it.optBoolean("isStaff") }) throw Halt(400, "پیام این فایل پیدا نشد")
        val path = c.state.keep("tickets", name, c.raw, c.header("Content-Type") ?: docType(name))
        t.attachments += obj("filePath" to path, "fileName" to name, "messageId" to mid, "fileSize" to c.raw.size)
        t.updatedAt = now()
        obj("success" to true, "message" to "فایل پیوست شد")
    }

    get("/api/app/telegram") { c -> ok(telegramOf(c.state, c.user())) }
    put("/api/app/telegram") { c ->
        val u = c.user()
        val token = c.body.text("botToken")?.takeIf(BOT_TOKEN::matches) ?: throw Halt(400, "توکن ربات درست نیست؛ آن را کامل از BotFather کپی کنید")
        if (token != u.botToken) u.botQueued = 0
        u.botToken = token
        ok(telegramOf(c.state, u))
    }
    delete("/api/app/telegram") { c -> val u = c.user(); u.botToken = null; u.botQueued = 0; ok(null) }
    post("/api/app/telegram/test") { c ->
        val u = c.user()
        u.botToken ?: throw Halt(400, "اول توکن ربات را ذخیره کنید")
        u.botQueued++
        ok(obj("message" to "ربات ${botName(u.botToken!!)} شناخته شد؛ برای تکمیل اتصال، کد ${linkCode(u)} را در ربات بفرستید."))
    }

    // The code for turning a notification setting off goes to the user's phone: lastCode(phone).
    post("/api/app/notify-settings/otp/request") { c ->
        val u = c.user()
        val setting = settingOf(c.body)
        c.state.sendCode("notify-off:$setting", u.phone)
        ok(obj("expiresInSeconds" to 300))
    }
    post("/api/app/notify-settings/otp/confirm") { c ->
        val u = c.user()
        val setting = settingOf(c.body)
        if (!c.state.checkCode("notify-off:$setting", u.phone, c.body.text("code"))) throw Halt(400, "کد واردشده درست نیست")
        u.notifyOff[setting] = now()
        ok(obj("setting" to setting, "enabled" to false))
    }

    post("/api/app/push/missed") { c ->
        val s = c.state
        val u = c.user()
        val since = c.body.num("since")?.toLong()
        val upTo = now()
        // Without a cursor the device starts from now; with one it gets what came after it, unacknowledged.
        val events = if (since == null) emptyList() else pushEvents(s, u).filter { it.first in (since + 1)..upTo && it.second !in u.acked }
            .sortedBy { it.first }.takeLast(50).map { (_, did, data) -> obj("dids" to listOf(did), "data" to data) }
        obj("success" to true, "upTo" to upTo, "active" to s.hasPlan(u), "events" to events)
    }
    post("/api/app/push/ack") { c ->
        val u = c.user()
        val d = c.body.optJSONArray("d") ?: throw Halt(400, "فهرست تحویل‌ها خالی است")
        val dids = (0 until d.length()).map { d.optString(it) }
        if (dids.isEmpty() || dids.size > 50 || dids.any { !DID.matches(it) }) throw Halt(400, "شناسه تحویل نامعتبر است")
        u.acked += dids
        obj("success" to true, "acked" to dids.size)
    }
}

private fun message(id: String, text: String, staff: Boolean, name: String) =
    obj("id" to id, "message" to text, "isStaff" to staff, "user" to obj("name" to name), "createdAt" to iso(now()))

private fun Call.ticketOf(): Ticket = user().tickets.firstOrNull { it.id == args[0] } ?: throw Halt(404, "تیکت پیدا نشد")

private fun threadOf(t: Ticket) = obj("id" to t.id, "subject" to t.subject, "status" to t.status, "createdAt" to iso(t.createdAt),
    "messages" to t.messages.toList(), "attachments" to t.attachments.toList())

/** The stand-in staff answers a ticket whose last message is the user's, naming what it received. */
private fun answer(t: Ticket): Ticket {
    val last = t.messages.lastOrNull() ?: return t
    if (last.optBoolean("isStaff") || t.status == "CLOSED") return t
    val mine = t.messages.takeLastWhile { !it.optBoolean("isStaff") }
    val files = t.attachments.filter { a -> a.isNull("messageId") || mine.any { it.optString("id") == a.optString("messageId") } }
    val text = buildString {
        append("سلام ${last.getJSONObject("user").optString("name")}، ")
        append(if (mine.size == 1) "پیام شما" else "${mine.size} پیام شما").append(" درباره «${t.subject}» رسید")
        if (files.isNotEmpty()) append(" همراه ${files.size} فایل (${files.joinToString("، ") { it.optString("fileName") }})")
        append(". «${last.optString("message").take(60)}» را بررسی می‌کنیم و در همین گفتگو پاسخ می‌دهیم.")
    }
    t.messages += message(t.id + "-s" + t.messages.size, text, true, "پشتیبانی")
    t.status = "ANSWERED"; t.updatedAt = now()
    return t
}

private fun settingOf(b: JSONObject) = b.text("setting")?.takeIf { it in NOTIFY_SETTINGS } ?: throw Halt(400, "تنظیم نامعتبر است")

private fun botName(token: String) = "bot" + token.substringBefore(':').takeLast(6)

/** The code the user sends the bot to join it to this account, derived from both. */
private fun linkCode(u: User) = "%06d".format(Math.floorMod((u.phone + u.botToken).hashCode(), 1_000_000))

private fun telegramOf(s: StandInState, u: User): JSONObject {
    val token = u.botToken ?: return obj("status" to "NONE", "linked" to false, "chatLinked" to false, "relayOnline" to true,
        "waitingForRelay" to false, "pending" to 0, "sent" to 0, "maskedToken" to null, "linkCode" to null, "lastError" to null,
        "botUsername" to null, "nudge" to obj("kind" to if (s.hasPlan(u)) "connect" else "none", "title" to "سیگنال‌ها در تلگرام شما",
            "body" to "با ربات خودتان، هر سیگنال در تلگرام هم به دستتان می‌رسد.", "action" to "اتصال ربات"))
    return obj("status" to "PENDING", "linked" to true, "chatLinked" to false, "relayOnline" to true, "waitingForRelay" to false,
        "pending" to u.botQueued, "sent" to 0, "maskedToken" to token.substringBefore(':') + ":••••" + token.takeLast(4),
        "linkCode" to linkCode(u), "lastError" to null, "botUsername" to botName(token),
        "nudge" to obj("kind" to "start", "title" to "اتصال را کامل کنید", "body" to "کد ${linkCode(u)} را در ربات ${botName(token)} بفرستید.", "action" to "باز کردن ربات"))
}

/** Every push the user would have had: (time, delivery id, push data). */
internal fun pushEvents(s: StandInState, u: User): List<Triple<Long, String, JSONObject>> {
    val tag = u.id.takeLast(4)
    fun at(o: JSONObject) = ms(o.optString("publishedAt")) ?: ms(o.optString("createdAt")) ?: 0L
    val side = mapOf("BOUGHT" to "خرید", "SOLD" to "فروش")
    val signals = if (!s.hasPlan(u)) emptyList() else s.posts.map { p ->
        Triple(at(p), "p:ev-${p.getString("id")}-$tag", obj("eventKey" to "SIGNAL:" + p.getString("id"), "kind" to "SIGNAL", "id" to p.getString("id"),
            "channel" to "signals", "title" to "${side[p.optString("status")] ?: "دیده‌بان"} ${p.optString("symbol")}", "body" to (p.text("note") ?: "سیگنال تازه منتشر شد")))
    } + s.voices.map { v ->
        Triple(at(v), "p:ev-${v.getString("id")}-$tag", obj("eventKey" to "MARKET_VOICE:" + v.getString("id"), "kind" to "MARKET_VOICE", "id" to v.getString("id"),
            "channel" to "signals", "title" to "یادداشت بازار", "body" to (v.text("text") ?: "پیام صوتی تازه")))
    }
    val clips = s.clips.filter { it.optString("status") == "PUBLISHED" && canWatch(s, u, it) }.map { v ->
        Triple(v.getLong("publishedAt"), "p:ev-${v.getString("id")}-$tag", obj("eventKey" to "VIDEO:" + v.getString("id"), "kind" to "VIDEO",
            "category" to v.optString("category"), "id" to v.getString("id"), "channel" to "videos", "title" to v.optString("title"), "body" to v.optString("description")))
    }
    val stories = s.stories.filter { it.live && it.o.optBoolean("notify") && it.o.optString("authorId") != u.id && sees(s, u, it) }.map { st ->
        val id = st.o.getString("id")
        Triple(st.o.getLong("createdAt"), "p:ev-$id-$tag", obj("eventKey" to "STORY:$id", "kind" to "STORY", "chat" to st.chat, "storyId" to id,
            "channel" to "stories", "title" to chatTitle(s, st.chat), "body" to "استوری تازه"))
    }
    return signals + clips + stories + channelPushes(s, u)
}

/** A one-page PDF showing [text] (ASCII), with its cross-reference table. */
internal fun pdf(text: String): ByteArray {
    val content = "BT /F1 18 Tf 24 120 Td ($text) Tj ET"
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val at = objs.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    at.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
