package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * کانال‌های سرور: فهرست، پیام‌ها، ارسال/ویرایش/حذف، خوانده‌شدن، بی‌صدا، ساخت و مدیریت.
 *
 * Paths (all under `/api/app/v6/channels`, answers read at the top level beside `success`):
 *
 *  - `GET    /api/app/v6/channels[?fresh=1]` → `{channels:[Channel], canCreate, userId}`
 *  - `POST   /api/app/v6/channels/live` `{revs:{id:rev}, wait}` → `{live, changed:[LiveRow]}`
 *  - `POST   /api/app/v6/channels` `ChannelDraft` → `{channel}`
 *  - `PATCH  /api/app/v6/channels/{id}` `ChannelDraft` → `{channel}`
 *  - `POST   /api/app/v6/channels/{id}/archive` `{archived}` → `{}`
 *  - `GET    /api/app/v6/channels/{id}/messages?limit=&before=|after=|sinceRev=|pinned=1|scheduled=1`
 *    → `{messages:[Message], hasMore, lastRev, lastSeq, canPost, protectContent}`; 403 = locked
 *  - `GET    /api/app/v6/channels/{id}/messages/live?rev=&wait=` → the same page plus `live`
 *  - `POST   /api/app/v6/channels/{id}/messages`
 *    `{kind, text, entities, media?, silent, scheduledAt?, clientId, replyToId?}` → `{message}`
 *  - `PATCH  /api/app/v6/channels/{id}/messages/{msgId}` `{text, entities, title?}` → `{message}`
 *  - `DELETE /api/app/v6/channels/{id}/messages/{msgId}` → `{}`
 *  - `POST   /api/app/v6/channels/{id}/messages/{msgId}/forward` `{to}` → `{message}` (the copy in `to`)
 *  - `POST   /api/app/v6/channels/{id}/read` `{seq}` → `{unread}`
 *  - `POST   /api/app/v6/channels/{id}/mute` `{muted}` → `{}`
 *  - `GET    /api/app/v6/channels/{id}/admins` → `{admins:[AdminGrant]}`
 *  - `POST   /api/app/v6/channels/{id}/admins` `{phone}` → `{}`
 *  - `DELETE /api/app/v6/channels/{id}/admins/{phone}` → `{}`
 *  - `POST   /api/app/v6/channels/{id}/media` raw bytes, `Content-Type`, `x-file-name`,
 *    `x-client-id` → `{media}` (sent by `v6.server.OutboxMedia.upload`)
 *
 * Times are epoch milliseconds. The JSON of [Channel] and [Message] is the one `ChanCodec`
 * writes to the disk cache, so [channelFromJson]/[messageFromJson] read both.
 */
object V6Channels {
    private const val BASE = "/api/app/v6/channels"

    /** A `{live}` block of a long-poll answer; [waited] and [next] are in ms, [maxWait] in s. */
    class Live(
        val off: Boolean, val busy: Boolean, val retryAfter: Int?,
        val maxWait: Int, val waited: Long, val next: Long,
    )

    data class Media(
        val path: String, val size: Long, val mime: String, val name: String?,
        val durationSec: Double?, val bars: List<Int>, val width: Int?, val height: Int?,
        val title: String? = null,
    )

    data class ReplyRef(val id: String, val seq: Long?, val kind: String, val text: String, val deleted: Boolean)

    data class FwdRef(val channelId: String, val messageId: String, val seq: Long?, val title: String)

    /** A service event (e.g. `pin`); [ref] is the message it is about. */
    data class Service(val action: String, val replyTo: ReplyRef? = null) {
        val ref: ReplyRef? get() = replyTo
    }

    data class Message(
        val id: String, val seq: Long?, val rev: Long, val deleted: Boolean,
        val kind: String, val text: String, val entities: List<TextEntity>, val media: Media?,
        val pinned: Boolean, val publishedAt: Long?, val editedAt: Long?, val silent: Boolean,
        val scheduledAt: Long?, val authorName: String?, val replyTo: ReplyRef?,
        val forwardedFrom: FwdRef?, val authorId: String?, val clientId: String?,
        val service: Service? = null,
    )

    /** The channel list's one-line preview of the last message. */
    data class Preview(
        val id: String, val seq: Long, val kind: String, val text: String,
        val publishedAt: Long?, val service: Service?,
    )

    /** A plan that unlocks a locked channel; [purchase] is `direct`, `subscriptions`, `none` or null. */
    data class LockPlan(
        val key: String, val label: String, val planId: String?, val planName: String?,
        val price: Long?, val duration: Int?, val isActive: Boolean, val labelEn: String?,
        val purchase: String?,
    )

    /** Who may read the channel: everyone, holders of [plans], or members. */
    data class Settings(val free: Boolean, val plans: List<String>, val members: Boolean)

    data class Channel(
        val id: String, val title: String, val about: String,
        val avatarPath: String?, val avatarColor: String?, val sortOrder: Int,
        val protectContent: Boolean, val canView: Boolean, val canPost: Boolean,
        val canManage: Boolean, val locked: Boolean, val lockPlans: List<LockPlan>,
        val lastSeq: Long?, val lastRev: Long?, val lastReadSeq: Long?, val unread: Int,
        val muted: Boolean, val mutedUntil: Long?, val lastMessageAt: Long?,
        val lastMessage: Preview?, val settings: Settings?, val archived: Boolean,
        val createdAt: Long? = null,
    )

    /** Create/update form of a channel. */
    data class ChannelDraft(
        val title: String, val about: String, val color: String?,
        val protect: Boolean, val free: Boolean, val plans: List<String>, val members: Boolean,
    )

    /** An admin grant by phone; [accountExists] is false until that number signs up. */
    data class AdminGrant(val phone: String, val userName: String?, val accountExists: Boolean)

    /** A page of messages; [live] only on a long-poll answer. */
    class Page(
        val messages: List<Message>, val hasMore: Boolean, val lastRev: Long?, val lastSeq: Long?,
        val canPost: Boolean, val protectContent: Boolean, val live: Live? = null,
    )

    /** The channel list. */
    class ChannelList(val channels: List<Channel>, val canCreate: Boolean, val userId: String?)

    /** A changed row of the live list. */
    class LiveRow(
        val id: String, val lastRev: Long, val lastSeq: Long, val unread: Int,
        val lastMessageAt: Long?, val lastMessage: Preview?,
    )

    class LiveList(val live: Live?, val changed: List<LiveRow>)

    /** Which messages a [messages] call asks for. */
    sealed class Mode {
        object Latest : Mode()
        class Before(val seq: Long) : Mode()
        class After(val seq: Long) : Mode()
        class SinceRev(val rev: Long) : Mode()
        object Pinned : Mode()
        object Scheduled : Mode()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun ch(id: String) = "$BASE/${enc(id)}"

    /** Maps an Ok body through [f]; an unreadable body becomes an Err. */
    private inline fun <T> map(r: Api.Result<JSONObject>, f: (JSONObject) -> T?): Api.Result<T> =
        when (r) {
            is Api.Result.Ok -> runCatching { f(r.data) }.getOrNull()?.let { Api.Result.Ok(it) }
                ?: Api.Result.Err("پاسخ سرور قابل خواندن نبود")
            is Api.Result.Err -> r
        }

    suspend fun list(context: Context, fresh: Boolean): Api.Result<ChannelList> =
        map(Api.request(context, "GET", if (fresh) "$BASE?fresh=1" else BASE, retrySafe = true)) { o ->
            ChannelList(arr(o.optJSONArray("channels"), ::channelFromJson), o.optBoolean("canCreate"), str(o, "userId"))
        }

    /** Long-polls the list for rows whose rev moved past [revs]. */
    suspend fun listLive(context: Context, revs: Map<String, Long>, waitS: Int): Api.Result<LiveList> {
        val body = JSONObject().put("revs", JSONObject().also { o -> revs.forEach { (k, v) -> o.put(k, v) } })
            .put("wait", waitS)
        return map(Api.request(context, "POST", "$BASE/live", body, readTimeoutMs = (waitS + 15) * 1000)) { o ->
            LiveList(live(o.optJSONObject("live")), arr(o.optJSONArray("changed")) { r ->
                LiveRow(r.getString("id"), r.optLong("lastRev"), r.optLong("lastSeq"), r.optInt("unread"),
                    long(r, "lastMessageAt"), r.optJSONObject("lastMessage")?.let(::previewFromJson))
            })
        }
    }

    suspend fun messages(context: Context, id: String, mode: Mode, limit: Int = 50): Api.Result<Page> {
        val q = when (mode) {
            Mode.Latest -> "limit=$limit"
            is Mode.Before -> "before=${mode.seq}&limit=$limit"
            is Mode.After -> "after=${mode.seq}&limit=$limit"
            is Mode.SinceRev -> "sinceRev=${mode.rev}&limit=$limit"
            Mode.Pinned -> "pinned=1&limit=$limit"
            Mode.Scheduled -> "scheduled=1&limit=$limit"
        }
        return map(Api.request(context, "GET", "${ch(id)}/messages?$q", retrySafe = true), ::pageOf)
    }

    /** Long-polls one channel for rows whose rev is above [rev]. */
    suspend fun messagesLive(context: Context, id: String, rev: Long, waitS: Int): Api.Result<Page> =
        map(Api.request(context, "GET", "${ch(id)}/messages/live?rev=$rev&wait=$waitS",
            retrySafe = true, readTimeoutMs = (waitS + 15) * 1000), ::pageOf)

    suspend fun post(
        context: Context, channelId: String, kind: String, text: String, entities: List<TextEntity>,
        media: Media?, silent: Boolean, scheduledAt: Long?, clientId: String, replyToId: String?,
    ): Api.Result<Message> {
        val body = JSONObject().put("kind", kind).put("text", text)
            .put("entities", Rich.toJson(Rich.normalize(text, entities)))
            .putOpt("media", media?.let(::mediaJson))
            .put("silent", silent).putOpt("scheduledAt", scheduledAt)
            .put("clientId", clientId).putOpt("replyToId", replyToId)
        return map(Api.request(context, "POST", "${ch(channelId)}/messages", body)) { o ->
            o.optJSONObject("message")?.let(::messageFromJson)
        }
    }

    /** Edits a message's text; [title] (a video's title) is sent only when given. */
    suspend fun edit(
        context: Context, channelId: String, msgId: String, text: String,
        entities: List<TextEntity>, title: String? = null,
    ): Api.Result<Message> {
        val body = JSONObject().put("text", text)
            .put("entities", Rich.toJson(Rich.normalize(text, entities)))
            .putOpt("title", title)
        return map(Api.request(context, "PATCH", "${ch(channelId)}/messages/${enc(msgId)}", body)) { o ->
            o.optJSONObject("message")?.let(::messageFromJson)
        }
    }

    suspend fun delete(context: Context, channelId: String, msgId: String): Api.Result<Unit> =
        map(Api.request(context, "DELETE", "${ch(channelId)}/messages/${enc(msgId)}")) { }

    /** Forwards a message to channel [toId]; the answer is the copy posted there. */
    suspend fun forward(context: Context, channelId: String, msgId: String, toId: String): Api.Result<Message> =
        map(Api.request(context, "POST", "${ch(channelId)}/messages/${enc(msgId)}/forward", JSONObject().put("to", toId))) { o ->
            o.optJSONObject("message")?.let(::messageFromJson)
        }

    /** Marks read up to [seq]; the answer is the channel's new unread count. */
    suspend fun markRead(context: Context, id: String, seq: Long): Api.Result<Int> =
        map(Api.request(context, "POST", "${ch(id)}/read", JSONObject().put("seq", seq))) { o ->
            o.optInt("unread")
        }

    suspend fun setMuted(context: Context, id: String, muted: Boolean): Api.Result<Unit> =
        map(Api.request(context, "POST", "${ch(id)}/mute", JSONObject().put("muted", muted))) { }

    suspend fun create(context: Context, draft: ChannelDraft): Api.Result<Channel> =
        map(Api.request(context, "POST", BASE, draftJson(draft))) { o ->
            o.optJSONObject("channel")?.let(::channelFromJson)
        }

    suspend fun update(context: Context, id: String, draft: ChannelDraft): Api.Result<Channel> =
        map(Api.request(context, "PATCH", ch(id), draftJson(draft))) { o ->
            o.optJSONObject("channel")?.let(::channelFromJson)
        }

    suspend fun archive(context: Context, id: String, archived: Boolean = true): Api.Result<Unit> =
        map(Api.request(context, "POST", "${ch(id)}/archive", JSONObject().put("archived", archived))) { }

    suspend fun admins(context: Context, id: String): Api.Result<List<AdminGrant>> =
        map(Api.request(context, "GET", "${ch(id)}/admins", retrySafe = true)) { o ->
            arr(o.optJSONArray("admins")) { a ->
                AdminGrant(a.getString("phone"), str(a, "userName"), a.optBoolean("accountExists"))
            }
        }

    suspend fun addAdmin(context: Context, id: String, phone: String): Api.Result<Unit> =
        map(Api.request(context, "POST", "${ch(id)}/admins", JSONObject().put("phone", phone))) { }

    suspend fun removeAdmin(context: Context, id: String, phone: String): Api.Result<Unit> =
        map(Api.request(context, "DELETE", "${ch(id)}/admins/${enc(phone)}")) { }

    // ─── JSON ───

    private fun draftJson(d: ChannelDraft): JSONObject = JSONObject()
        .put("title", d.title).put("about", d.about)
        .put("avatarColor", d.color ?: JSONObject.NULL).put("protectContent", d.protect)
        .put("settings", JSONObject().put("accessFree", d.free)
            .put("accessPlans", JSONArray(d.plans)).put("accessMembers", d.members))

    private fun mediaJson(m: Media): JSONObject = JSONObject()
        .put("path", m.path).put("size", m.size).put("mime", m.mime).putOpt("name", m.name)
        .putOpt("durationSec", m.durationSec?.takeIf { it.isFinite() })
        .put("bars", JSONArray(m.bars)).putOpt("width", m.width).putOpt("height", m.height)
        .putOpt("title", m.title)

    /** A string field, or null when it is absent, JSON null or blank. */
    private fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    private fun long(o: JSONObject, key: String): Long? = if (o.isNull(key)) null else o.optLong(key)

    private fun int(o: JSONObject, key: String): Int? = if (o.isNull(key)) null else o.optInt(key)

    /** Rows that are not objects or fail to parse are skipped. */
    private fun <T> arr(a: JSONArray?, f: (JSONObject) -> T?): List<T> =
        (0 until (a?.length() ?: 0)).mapNotNull { i -> a!!.optJSONObject(i)?.let { runCatching { f(it) }.getOrNull() } }

    private fun live(o: JSONObject?): Live? = o?.let {
        Live(it.optBoolean("off"), it.optBoolean("busy"), int(it, "retryAfter"),
            it.optInt("maxWait", 25), it.optLong("waited"), it.optLong("next"))
    }

    private fun pageOf(o: JSONObject) = Page(
        arr(o.optJSONArray("messages"), ::messageFromJson), o.optBoolean("hasMore"),
        long(o, "lastRev"), long(o, "lastSeq"), o.optBoolean("canPost"), o.optBoolean("protectContent"),
        live(o.optJSONObject("live")),
    )

    fun mediaFromJson(o: JSONObject?): Media? = o?.let {
        val bars = it.optJSONArray("bars")
        Media(it.getString("path"), it.optLong("size"), it.optString("mime"), str(it, "name"),
            if (it.isNull("durationSec")) null else it.optDouble("durationSec"),
            (0 until (bars?.length() ?: 0)).map { i -> bars!!.optInt(i) },
            int(it, "width"), int(it, "height"), str(it, "title"))
    }

    private fun refOf(r: JSONObject) = ReplyRef(
        r.optString("id"), long(r, "seq"), r.optString("kind"), r.optString("text"), r.optBoolean("deleted"),
    )

    private fun serviceOf(o: JSONObject?): Service? = o?.let {
        Service(it.optString("action"), it.optJSONObject("ref")?.let(::refOf))
    }

    private fun previewFromJson(p: JSONObject) = Preview(
        p.getString("id"), p.optLong("seq"), p.optString("kind"), p.optString("text"),
        long(p, "publishedAt"), serviceOf(p.optJSONObject("service")),
    )

    fun messageFromJson(o: JSONObject): Message {
        val text = o.optString("text")
        return Message(
            o.getString("id"), long(o, "seq"), o.optLong("rev"), o.optBoolean("deleted"),
            o.optString("kind", "text"), text, Rich.parse(text, o.optJSONArray("entities")),
            mediaFromJson(o.optJSONObject("media")), o.optBoolean("pinned"),
            long(o, "publishedAt"), long(o, "editedAt"), o.optBoolean("silent"),
            long(o, "scheduledAt"), str(o, "authorName"),
            o.optJSONObject("replyTo")?.let(::refOf),
            o.optJSONObject("forwardedFrom")?.let { f ->
                FwdRef(f.optString("channelId"), f.optString("messageId"), long(f, "seq"), f.optString("title"))
            },
            str(o, "authorId"), str(o, "clientId"), serviceOf(o.optJSONObject("service")),
        )
    }

    fun channelFromJson(o: JSONObject): Channel {
        val s = o.optJSONObject("settings")
        val plans = o.optJSONObject("lockReason")?.optJSONArray("plans")
        return Channel(
            o.getString("id"), o.optString("title"), o.optString("about"),
            str(o, "avatarPath"), str(o, "avatarColor"), o.optInt("sortOrder"),
            o.optBoolean("protectContent"), o.optBoolean("canView", true), o.optBoolean("canPost"),
            o.optBoolean("canManage"), o.optBoolean("locked"),
            arr(plans) { p ->
                LockPlan(p.getString("key"), p.optString("label"), str(p, "planId"), str(p, "planName"),
                    long(p, "price"), int(p, "duration"), p.optBoolean("isActive"), str(p, "labelEn"),
                    // A JSON null stands for "none"; an absent key for no purchase at all.
                    if (!p.has("purchase")) null else str(p, "purchase") ?: "none")
            },
            long(o, "lastSeq"), long(o, "lastRev"), long(o, "lastReadSeq"), o.optInt("unread"),
            o.optBoolean("muted"), long(o, "mutedUntil"), long(o, "lastMessageAt"),
            o.optJSONObject("lastMessage")?.let(::previewFromJson),
            s?.let {
                val a = it.optJSONArray("accessPlans")
                Settings(it.optBoolean("accessFree"), (0 until (a?.length() ?: 0)).map { i -> a!!.optString(i) },
                    it.optBoolean("accessMembers"))
            },
            o.optBoolean("archived"), long(o, "createdAt"),
        )
    }
}
