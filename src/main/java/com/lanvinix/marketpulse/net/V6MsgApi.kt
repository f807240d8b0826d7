/*
 * Wraps the server calls behind the app's edit screens: system chat pins, note and market-message
 * text, video and tutorial details, channel messages, and linking files to videos. Each method
 * builds a JSON body or URL, sends it through Api.request, and either returns that result as is or
 * pulls one field out of the Ok data. A failed request is handed back as Api.Result.Err on every
 * path. editVideo and videoRow both read the video record first, and editVideo needs that read to
 * carry unchanged fields into its PUT.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import java.net.URLEncoder

/**
 * فراخوانی‌های سرور برای پین‌های سیستمی، ویرایش متن پست‌ها، ویدیو، آموزش و
 * اتصال/جداسازی فایل ویدیو.
 */
object V6MsgApi {
    /**
     * Encodes ids for use in a path or query string, so a slash becomes "%2F" and cannot add a
     * path level.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** پین‌های سیستمی: نگاشت کلید → فهرست شناسهٔ چت‌ها. */
    suspend fun sysPins(context: Context, /** آرایهٔ chats پاسخ، اگر موجود باشد، به onChats داده می‌شود. */
        onChats: ((org.json.JSONArray?) -> Unit)? = null): Api.Result<Map<String, List<String>>> {
        val r = Api.request(context, "GET", "/api/app/v6/sys-pins")
        // Non-Ok results are returned unchanged, cast to Err so they fit this method's result
        // type.
        if (r !is Api.Result.Ok) return r as Api.Result.Err
        // A missing or non-object "pins" field gives an empty object, so the result is an empty
        // map rather than an error.
        val j = r.data.optJSONObject("pins") ?: org.json.JSONObject()
        val map = HashMap<String, List<String>>()
        val ks = j.keys()
        while (ks.hasNext()) {
            val key = ks.next()
            // A key whose value is not an array maps to an empty list.
            map[key] = keysOf(j.optJSONArray(key))
        }
        // onChats runs only when a callback was passed and the reply has a "chats" array, and it
        // runs before the map is returned.
        r.data.optJSONArray("chats")?.let { onChats?.invoke(it) }
        return Api.Result.Ok(map)
    }

    /** گذاشتن/برداشتن پین. پاسخ: آرایهٔ pins پس از تغییر. */
    suspend fun setSysPin(
        context: Context, chat: String, key: String, pinned: Boolean,
    ): Api.Result<List<String>> {
        val body = org.json.JSONObject().put("chat", chat).put("key", key).put("pinned", pinned)
        val r = Api.request(context, "POST", "/api/app/v6/sys-pins", body)
        if (r !is Api.Result.Ok) return r as Api.Result.Err
        // The list is the server's pins after the change, with blank entries dropped by keysOf.
        return Api.Result.Ok(keysOf(r.data.optJSONArray("pins")))
    }

    private fun keysOf(a: org.json.JSONArray?): List<String> {
        val out = ArrayList<String>()
        // A null array gives n = 0, so the loop never runs and the a!! below is only reached when
        // a is non-null.
        val n = a?.length() ?: 0
        for (i in 0 until n) {
            val v = a!!.optString(i)
            // Blank entries are skipped, so ["a", "", " ", "b"] yields ["a", "b"].
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /** ویرایش یادداشت پست تحلیل. */
    suspend fun editSignalNote(
        context: Context, id: String, text: String,
        entities: List<TextEntity>, textChanged: Boolean,
    ): Api.Result<org.json.JSONObject> {
        val body = org.json.JSONObject()
        // When textChanged is false the "note" key is left out, but text is still used to
        // normalize the entities.
        if (textChanged) body.put("note", text)
        // فرمت‌ها حتی بدون تغییر متن فرستاده می‌شوند.
        body.put("noteEntities", Rich.toJson(Rich.normalize(text, entities)))
        return Api.request(context, "PUT", "/api/portfolio/${enc(id)}", body)
    }

    /** ویرایش متن پیام بازار. */
    suspend fun editMarketVoiceText(
        context: Context, id: String, text: String,
        entities: List<TextEntity>, textChanged: Boolean,
    ): Api.Result<org.json.JSONObject> {
        val body = org.json.JSONObject()
        // Same pattern as editSignalNote, with the keys "text" and "textEntities".
        if (textChanged) body.put("text", text)
        body.put("textEntities", Rich.toJson(Rich.normalize(text, entities)))
        return Api.request(context, "PUT", "/api/market-voice/${enc(id)}", body)
    }

    /** خواندن اولیهٔ ویدیو (ادیت کارت): دسته/وضعیت + فایل‌های متصل. */
    class VideoRow(val category: String, val status: String,
                   val files: List<AttachedFile>)

    /** ویرایش عنوان/توضیح ویدیو: رکورد فعلی اول خوانده می‌شود تا videoUrl، تصویر،
     *  مدت و وضعیت در PUT حفظ شوند. */
    suspend fun editVideo(
        context: Context, id: String, title: String, description: String,
    ): Api.Result<org.json.JSONObject> {
        val g = Api.request(context, "GET", "/api/admin/videos/${enc(id)}")
        if (g !is Api.Result.Ok) return g as Api.Result.Err
        /**
         * A reply without a "data" object becomes an Err.
         */
        val d = g.data.optJSONObject("data")
            ?: return Api.Result.Err("ویدیو پیدا نشد")
        val videoUrl = d.optString("videoUrl")
        /**
         * The "null" check catches a JSON null videoUrl, which optString returns as the text
         * "null".
         */
        if (videoUrl.isBlank() || videoUrl == "null")
            return Api.Result.Err("لینک این ویدیو خوانده نشد؛ از پنل سایت ویرایش کنید")
        /**
         * thumbnail and duration are copied raw from the record, and a missing key is sent as
         * explicit JSON null. A blank status falls back to "PUBLISHED".
         */
        return Api.request(
            context, "PUT", "/api/admin/videos/${enc(id)}",
            org.json.JSONObject()
                .put("title", title.trim())
                .put("description", description.trim())
                .put("videoUrl", videoUrl)
                .put("thumbnail", d.opt("thumbnail") ?: org.json.JSONObject.NULL)
                .put("duration", d.opt("duration") ?: org.json.JSONObject.NULL)
                .put("status", d.optString("status").ifBlank { "PUBLISHED" }),
        )
    }

    /** خواندن اولیهٔ ویدیو برای پنل ادیت (دسته + وضعیت + فایل‌های متصل). */
    suspend fun videoRow(context: Context, id: String): Api.Result<VideoRow> {
        val g = Api.request(context, "GET", "/api/admin/videos/${enc(id)}")
        if (g !is Api.Result.Ok) return g as Api.Result.Err
        val d = g.data.optJSONObject("data") ?: return Api.Result.Err("ویدیو پیدا نشد")
        // Blank values are replaced by defaults: category becomes "VIP" and status becomes
        // "PUBLISHED". files comes from videoFilesOf applied to the same record.
        return Api.Result.Ok(VideoRow(
            category = d.optString("category").ifBlank { "VIP" },
            status = d.optString("status").ifBlank { "PUBLISHED" },
            files = videoFilesOf(d),
        ))
    }

    /** اتصال یک فایل آپلودشده به ویدیو. */
    suspend fun attachVideoFile(
        context: Context, videoId: String, path: String, name: String, size: Long,
        groupId: String,
    ): Api.Result<org.json.JSONObject> =
        Api.request(context, "POST", "/api/portfolio/files",
            org.json.JSONObject().put("videoId", videoId).put("path", path)
                .put("name", name).put("size", size).put("groupId", groupId))

    /** جداسازی فایل از ویدیو. */
    suspend fun detachVideoFile(
        context: Context, videoId: String, path: String,
    ): Api.Result<org.json.JSONObject> =
        Api.request(context, "DELETE",
            "/api/portfolio/files?videoId=${enc(videoId)}&path=${enc(path)}")

    /** ویرایش عنوان/متن پیام کانال؛ پیام به‌روزشده برگردانده می‌شود. */
    suspend fun editChannelVideo(
        context: Context, channelId: String, msgId: String,
        title: String, text: String, entities: List<TextEntity>,
    ): Api.Result<V6Channels.Message> {
        // The title is trimmed but text is sent as given, matching the string the entities were
        // normalized against.
        val body = org.json.JSONObject()
            .put("title", title.trim())
            .put("text", text)
            .put("entities", Rich.toJson(Rich.normalize(text, entities)))
        val r = Api.request(context, "PATCH",
            "/api/app/v6/channels/${enc(channelId)}/messages/${enc(msgId)}",
            body)
        // An Ok reply must hold a "message" object, which is parsed with
        // V6Channels.messageFromJson; an Ok reply without it becomes an Err.
        if (r is Api.Result.Ok) {
            val o = r.data.optJSONObject("message")
                ?: return Api.Result.Err("پاسخ سرور قابل خواندن نبود")
            return Api.Result.Ok(com.lanvinix.marketpulse.net.V6Channels
                .messageFromJson(o))
        }
        return r as Api.Result.Err
    }

    /** ویرایش آموزش: عنوان/توضیح و در صورت ارسال، فهرست فایل‌ها. */
    suspend fun editTutorial(
        context: Context, id: String, title: String, description: String,
        /** null = فهرست فایل‌ها فرستاده نمی‌شود. */
        files: List<AttachedFile>?,
    ): Api.Result<org.json.JSONObject> {
        val body = org.json.JSONObject()
            .put("title", title.trim())
            .put("description", description.trim())
        // An empty list still sends an empty "files" array, unlike null. Each entry sends
        // sizeBytes under the key "size".
        files?.let { list ->
            body.put("files", org.json.JSONArray().also { arr ->
                list.forEach { f ->
                    arr.put(org.json.JSONObject()
                        .put("path", f.path).put("name", f.name)
                        .put("size", f.sizeBytes).put("at", f.at))
                }
            })
        }
        // The PATCH body carries only the title, the description and, when given, the files.
        return Api.request(context, "PATCH", "/api/admin/tutorials/${enc(id)}", body)
    }

    /** حذف ویدیو. */
    suspend fun deleteVideo(context: Context, id: String): Api.Result<org.json.JSONObject> =
        Api.request(context, "DELETE", "/api/admin/videos/${enc(id)}")
}
