package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import com.lanvinix.marketpulse.v6.net.NetStatus
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Api {
    const val BASE = "https://www.falcora.example"
    const val CUSTOM_UNSUPPORTED = -2
    const val MAX_VOICE_BYTES = 94_371_840L
    private const val NOTIFY_OFF_CONFIRM_PATH = "/api/app/notify-settings/otp/confirm"
    private const val NOTIFY_OFF_REQUEST_PATH = "/api/app/notify-settings/otp/request"
    private const val PUBLISH_BATCH_PATH = "/api/portfolio/trade-batch"
    private const val SERVER_BUSY = "\u0633\u0631\u0648\u0631 \u0645\u0648\u0642\u062a\u0627 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a \u2014 \u0686\u0646\u062f \u0644\u062d\u0638\u0647 \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
    private const val SMS_OFF_REQUEST_PATH = "/api/app/baskets/sms-optout/request"
    private const val TAG = "Falcora"
    private const val TIMEOUT = 20_000
    private const val VOICE_COMMIT_BYTES = 262_144L
    private const val VOICE_TICK_MS = 150L

    @Volatile private var lastFeedJson: JSONObject? = null

    /** The raw body of the last full [feed], then cleared; null when there is none new. */
    fun takeFeedJson(): JSONObject? = lastFeedJson.also { lastFeedJson = null }

    @Volatile private var lastVideosJson: JSONObject? = null

    /** The last stored videos snapshot, then cleared; null when there is none new. */
    fun takeVideosJson(): JSONObject? = lastVideosJson.also { lastVideosJson = null }

    // The latest V5 rows from /api/app/feed's `items[]`, keyed by item id. Guarded by
    // its own monitor: written by the feed coroutine, read from the UI.
    private val v5Rows = HashMap<String, V5Row>()

    /** The v5 row for an item id, or null when there is none. */
    fun v5RowOf(id: String): V5Row? = synchronized(v5Rows) { v5Rows[id] }

    // Last-seen ETag + body per GET path (per-process).
    internal val etags = HashMap<String, String>()
    internal val lastBody = HashMap<String, String>()

    /** A body with an explicit `success:false`. */
    internal fun isOwnApiError(json: JSONObject): Boolean =
        json.has("success") && !json.optBoolean("success", true)

    /**
     * Whether a redirect [location] points at this app's login page: a relative URL,
     * or an https URL on one of our hosts, whose path is `/login` or under `/login/`.
     * A blank or malformed location is not a login redirect.
     */
    internal fun isOwnLoginRedirect(location: String?): Boolean {
        val trimmed = location?.trim().orEmpty()
        if (trimmed.isEmpty()) return false
        // An unparsable location throws in URI(), which is caught here and treated as not a login
        // redirect.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return false
        if (uri.isAbsolute && (uri.scheme != "https" || !Endpoints.isOurHost(uri.host))) return false
        val rawPath = uri.rawPath ?: return false
        // The raw path excludes the query, so "/login?next=x" matches, while "/loginx" and the
        // relative "login" do not.
        return rawPath == "/login" || rawPath.startsWith("/login/")
    }

    // Runs a JSON request on Dispatchers.IO.
    internal suspend fun request(context: Context, method: String, path: String, body: JSONObject? = null, retrySafe: Boolean = false, readTimeoutMs: Int = TIMEOUT): Result<JSONObject> = withContext(Dispatchers.IO) { requestBody(method, context, path, retrySafe, readTimeoutMs, body) }

    // Reads a raw text body on Dispatchers.IO.
    private suspend fun getRaw(context: Context, path: String): Result<String> = withContext(Dispatchers.IO) { getRawBody(context, path) }

    /** `POST /api/auth/phone/send-otp` — sends (or re-sends) a code.
     *  Returns the negation of the payload's `isNewUser` (missing counts as new). */
    suspend fun sendOtp(context: Context, phone: String): Result<Boolean> {
        val body = JSONObject().put("phone", phone)
        // isNewUser defaults to true, so a payload without it returns false.
        return when (val r = request(context, "POST", "/api/auth/phone/send-otp", body)) {
            is Result.Ok -> Result.Ok(!r.data.optBoolean("isNewUser", true))
            is Result.Err -> r
        }
    }

    /** `POST /api/auth/phone/login` — returns the raw response. [name] is sent only
     *  when it is not blank. */
    suspend fun verifyOtp(context: Context, phone: String, code: String, name: String? = null): Result<JSONObject> {
        val body = JSONObject().put("phone", phone).put("code", code)
        // A blank name is left out rather than sent as an empty field.
        if (!name.isNullOrBlank()) body.put("name", name)
        return request(context, "POST", "/api/auth/phone/login", body)
    }

    /** `GET /api/account/profile` — the name, phone and avatar as a [ProfileInfo]. */
    suspend fun profile(context: Context): Result<ProfileInfo> =
        when (val r = request(context, "GET", "/api/account/profile", retrySafe = true)) {
            is Result.Ok -> {
                val data = r.data.optJSONObject("data")
                Result.Ok(
                    ProfileInfo(
                        profileClean(data, "name"),
                        profileClean(data, "phone"),
                        profileClean(data, "avatar"),
                    ),
                )
            }
            is Result.Err -> r
        }

    /** A JSON field as a display value, or null when it is absent/blank/`"null"`. */
    private fun profileClean(data: JSONObject?, key: String): String? =
        data?.optString(key)?.takeIf { it.isNotBlank() && it != "null" }

    /** `DELETE /api/account/avatar` — drops the uploaded avatar. */
    suspend fun removeAvatar(context: Context): Result<JSONObject> =
        request(context, "DELETE", "/api/account/avatar", retrySafe = true)

    /** Deletes [pushToken] (when given) while the session is still valid, then calls
     *  `POST /api/auth/logout` and clears the local session. */
    suspend fun logout(context: Context, pushToken: String? = null) {
        // The push token is deleted first because the deletion still needs the session that logout
        // ends.
        if (!pushToken.isNullOrBlank()) deletePushToken(context, pushToken)
        // The logout result is ignored, and the local session is cleared whatever the server
        // answers.
        request(context, "POST", "/api/auth/logout", retrySafe = true)
        Session.clear(context)
    }

    /**
     * Pulls `/api/app/feed` with `?b=1` plus the last-seen version `v`. An unchanged
     * feed returns `Ok(null)`; otherwise the V5 rows and the raw body are kept and the
     * parsed [Feed] is returned.
     */
    suspend fun feed(context: Context, knownVersion: String?): Result<Feed?> {
        // The safe-call chain binds tighter than `+`, so only the `&v=` part is optional. For
        // example, "a b" gives "?b=1&v=a+b", and a null or blank version gives "?b=1".
        val query = "?b=1" + knownVersion
            ?.takeIf { it.isNotBlank() }
            ?.let { "&v=" + URLEncoder.encode(it, "UTF-8") }
            .orEmpty()
        val path = "/api/app/feed" + query
        return when (val r = request(context, "GET", path, retrySafe = true)) {
            is Result.Ok -> {
                val json = r.data
                // An unchanged feed leaves the stored rows and lastFeedJson as they were.
                if (json.optBoolean("unchanged")) Result.Ok(null)
                else {
                    // The rows are captured before lastFeedJson is set, so a taker of the raw body
                    // also finds the matching v5 rows.
                    captureV5Rows(json)
                    lastFeedJson = json
                    Result.Ok(Feed.parse(json))
                }
            }
            is Result.Err -> r
        }
    }

    /**
     * Seeds [v5Rows] from a cached feed snapshot, but only while no rows are held,
     * so rows from a fresh [feed] are never overwritten.
     */
    fun restoreV5Rows(root: JSONObject) {
        // Restoring only into an empty map keeps a cached snapshot from overwriting rows that a
        // fresh feed has already stored.
        synchronized(v5Rows) { if (v5Rows.isEmpty()) captureV5Rows(root) }
    }

    /** Forgets all v5 rows. */
    fun clearV5Rows() {
        synchronized(v5Rows) { v5Rows.clear() }
    }

    /**
     * Rebuilds [v5Rows] from `items[]`, replacing the previous rows. Items without an
     * `id` are skipped; blank/`"null"` strings and missing numbers become null.
     */
    private fun captureV5Rows(root: JSONObject) {
        val items = root.optJSONArray("items") ?: return
        // The rows are built outside the lock so the lock is held only for the swap.
        val rows = HashMap<String, V5Row>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optString("id")
            if (id.isBlank()) continue
            // optString gives "" for a missing key and can give "null" for a JSON null, so both
            // become null.
            val watchStage = item.optString("watchStage").takeIf { it.isNotBlank() && it != "null" }
            // optDouble gives NaN for a missing or non-numeric field. NaN is mapped to null so an
            // unset stop-loss is not read as a price.
            val stopLoss = item.optDouble("stopLoss").takeIf { !it.isNaN() }
            val takeProfit = item.optDouble("takeProfit").takeIf { !it.isNaN() }
            val basket = item.optString("basket").takeIf { it.isNotBlank() && it != "null" }
            rows[id] = V5Row(watchStage, stopLoss, takeProfit, basket)
        }
        // The new map replaces the old one under the lock in a single step, so a reader on the UI
        // side sees either all the old rows or all the new ones, never a partial set.
        synchronized(v5Rows) {
            v5Rows.clear()
            v5Rows.putAll(rows)
        }
    }

    /** The files as the flat `{path,name,size}` wire shape. */
    private fun filesArray(files: List<DocUpload>): JSONArray = JSONArray().apply {
        files.forEach { f ->
            put(JSONObject().put("path", f.path).put("name", f.name).put("size", f.size))
        }
    }

    /** Puts a text field on a request body, with its entities when present.
     *  Blank text is left out. */
    private fun putText(body: JSONObject, key: String, text: String?, entitiesKey: String, entities: List<TextEntity>?) {
        // Blank text also drops its entities, so entities are never sent without the text they
        // mark up.
        if (text.isNullOrBlank()) return
        body.put(key, text)
        if (entities != null) body.put(entitiesKey, Rich.toJson(entities))
    }

    /** Creates a portfolio item via `POST /api/portfolio`. Optional fields are sent
     *  only when set; the voice fields are sent only with a [voicePath], and the
     *  image and file lists only when not empty. */
    suspend fun createItem(
        context: Context,
        symbol: String,
        status: String,
        note: String?,
        buyPrice: Double?,
        amount: Double?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>?,
        imagePaths: List<String> = emptyList(),
        buyFeePercent: Double? = null,
        entryLow: Double? = null,
        entryHigh: Double? = null,
        watchStage: String? = null,
        stopLoss: Double? = null,
        takeProfit: Double? = null,
        basket: String? = null,
        files: List<DocUpload> = emptyList(),
        noteEntities: List<TextEntity>? = null,
    ): Result<JSONObject> {
        // Symbol and status are always sent, while each optional field below is added only when it
        // is non-null.
        val body = JSONObject().put("symbol", symbol).put("status", status)
        putText(body, "note", note, "noteEntities", noteEntities)
        buyPrice?.let { body.put("buyPrice", it) }
        amount?.let { body.put("amount", it) }
        buyFeePercent?.let { body.put("buyFeePercent", it) }
        entryLow?.let { body.put("entryLow", it) }
        entryHigh?.let { body.put("entryHigh", it) }
        watchStage?.let { body.put("watchStage", it) }
        stopLoss?.let { body.put("stopLoss", it) }
        takeProfit?.let { body.put("takeProfit", it) }
        basket?.let { body.put("basket", it) }
        // The voice fields are sent together, and a missing duration is sent as 0.0.
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        if (files.isNotEmpty()) body.put("files", filesArray(files))
        return request(context, "POST", "/api/portfolio", body)
    }

    /**
     * Server client for the portfolio and market-voice endpoints.
     */

    /** Turns a watch row into a bought position. */
    suspend fun convertWatchToBuy(
        context: Context,
        id: String,
        buyPrice: Double,
        amount: Double,
        buyFeePercent: Double?,
        entryLow: Double?,
        entryHigh: Double?,
        note: String?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>,
        imagePaths: List<String> = emptyList(),
        stopLoss: Double? = null,
        takeProfit: Double? = null,
        basket: String? = null,
        noteEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        // Fee defaults to 0.0, while the price levels and basket go out as explicit JSON null.
        // Every key in this chain is always present, and watchStage is always null on a buy.
        val body = JSONObject()
            .put("status", "BOUGHT")
            .put("buyPrice", buyPrice)
            .put("amount", amount)
            .put("buyFeePercent", buyFeePercent ?: 0.0)
            .put("entryLow", entryLow ?: JSONObject.NULL)
            .put("entryHigh", entryHigh ?: JSONObject.NULL)
            .put("stopLoss", stopLoss ?: JSONObject.NULL)
            .put("takeProfit", takeProfit ?: JSONObject.NULL)
            .put("basket", basket ?: JSONObject.NULL)
            .put("watchStage", JSONObject.NULL)
        putText(body, "note", note, "noteEntities", noteEntities)
        // The voice keys are sent only with a path, and a blank path still counts here. Empty
        // voiceBars is sent as [] and a missing duration as 0.0.
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        // An empty list omits the key, so this call cannot clear images; setItemImages does that.
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        return request(context, "PUT", "/api/portfolio/$id", body)
    }

    /** Edit basket watch: add voice/images, update stage/levels/note (no status change). */
    suspend fun updateWatchRow(
        context: Context,
        id: String,
        watchStage: String?,
        basket: String?,
        entryLow: Double?,
        entryHigh: Double?,
        stopLoss: Double?,
        takeProfit: Double?,
        note: String?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>,
        imagePaths: List<String> = emptyList(),
        noteEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        // All six keys are always sent. A null argument becomes JSON null rather than being left
        // out, and no status key is included.
        val body = JSONObject()
            .put("watchStage", watchStage ?: JSONObject.NULL)
            .put("basket", basket ?: JSONObject.NULL)
            .put("entryLow", entryLow ?: JSONObject.NULL)
            .put("entryHigh", entryHigh ?: JSONObject.NULL)
            .put("stopLoss", stopLoss ?: JSONObject.NULL)
            .put("takeProfit", takeProfit ?: JSONObject.NULL)
        putText(body, "note", note, "noteEntities", noteEntities)
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        return request(context, "PUT", "/api/portfolio/$id", body)
    }

    /** Edits just the SL/TP levels, no other field touched. */
    suspend fun updateStopTarget(
        context: Context,
        id: String,
        stopLoss: Double?,
        takeProfit: Double?
    ): Result<JSONObject> {
        // Only these two keys are sent; a null level goes out as JSON null.
        val body = JSONObject()
            .put("stopLoss", stopLoss ?: JSONObject.NULL)
            .put("takeProfit", takeProfit ?: JSONObject.NULL)
        return request(context, "PUT", "/api/portfolio/$id", body)
    }

    /**
     * Adds an attachment to a symbol. [itemId], [groupId], [voicePath] and [imagePath] are sent
     * only when not blank.
     */
    suspend fun addAttachment(
        context: Context,
        symbol: String,
        itemId: String?,
        kind: String,
        text: String? = null,
        voicePath: String? = null,
        voiceDuration: Double? = null,
        voiceBars: List<Int> = emptyList(),
        imagePath: String? = null,
        groupId: String? = null,
        textEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        val body = JSONObject()
            .put("symbol", symbol)
            .put("kind", kind)
        // Null and blank ids are both omitted, unlike the non-null checks in the PUT helpers.
        if (!groupId.isNullOrBlank()) body.put("groupId", groupId)
        if (!itemId.isNullOrBlank()) body.put("itemId", itemId)
        putText(body, "text", text, "textEntities", textEntities)
        // A blank path drops the whole voice group, including duration and bars.
        if (!voicePath.isNullOrBlank()) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (!imagePath.isNullOrBlank()) body.put("imagePath", imagePath)
        return request(context, "POST", "/api/portfolio/attachments", body)
    }

    /** Marks a row as sold. [sellAmount] takes precedence over [sellShares]. */
    suspend fun sellItem(
        context: Context,
        id: String,
        sellPrice: Double,
        note: String?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>,
        imagePaths: List<String> = emptyList(),
        sellShares: Double? = null,
        sellAmount: Double? = null,
        noteEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        val body = JSONObject()
            .put("status", "SOLD")
            .put("sellPrice", sellPrice)
        // When both are given, only sellAmount is sent. When both are null, neither key appears.
        if (sellAmount != null) body.put("sellAmount", sellAmount)
        else if (sellShares != null) body.put("sellShares", sellShares)
        putText(body, "note", note, "noteEntities", noteEntities)
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        return request(context, "PUT", "/api/portfolio/$id", body)
    }

    /** Add a voice/image attachment to an existing row (no status change). */
    @Throws(JSONException::class)
    suspend fun attachToItem(
        context: Context,
        id: String,
        note: String?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>,
        imagePaths: List<String> = emptyList(),
        noteEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        val body = JSONObject()
        // With no note, voice or images, this still sends a PUT, with whatever putText leaves in
        // the body.
        putText(body, "note", note, "noteEntities", noteEntities)
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        return request(context, "PUT", "/api/portfolio/$id", body)
    }

    /** Creates a market-voice entry (voice or text). */
    suspend fun createMarketVoice(
        context: Context,
        text: String?,
        voicePath: String?,
        voiceDuration: Double?,
        voiceBars: List<Int>,
        imagePaths: List<String> = emptyList(),
        files: List<DocUpload> = emptyList(),
        textEntities: List<TextEntity>? = null
    ): Result<JSONObject> {
        val body = JSONObject()
        putText(body, "text", text, "textEntities", textEntities)
        if (voicePath != null) {
            body.put("voicePath", voicePath)
                .put("voiceDuration", voiceDuration ?: 0.0)
                .put("voiceBars", JSONArray(voiceBars))
        }
        if (imagePaths.isNotEmpty()) body.put("imagePaths", JSONArray(imagePaths))
        // An empty list omits the key.
        if (files.isNotEmpty()) body.put("files", filesArray(files))
        return request(context, "POST", "/api/market-voice", body)
    }

    /**
     * DELETE carries no body.
     */
    suspend fun deleteItem(context: Context, id: String): Result<JSONObject> =
        request(context, "DELETE", "/api/portfolio/$id")

    suspend fun deleteMarketVoice(context: Context, id: String): Result<JSONObject> =
        request(context, "DELETE", "/api/market-voice/$id")

    /** Clears only the voice of a portfolio row by sending a null voicePath. */
    suspend fun clearItemVoice(context: Context, id: String): Result<JSONObject> =
        request(context, "PUT", "/api/portfolio/$id", JSONObject().put("voicePath", JSONObject.NULL))

    /** Replaces a portfolio row's image paths with [paths]. */
    suspend fun setItemImages(context: Context, id: String, paths: List<String>): Result<JSONObject> =
        request(context, "PUT", "/api/portfolio/$id", JSONObject().put("imagePaths", JSONArray(paths)))

    /**
     * Runs on the IO dispatcher, so callers may invoke it from the main thread.
     */
    private suspend fun uploadFile(
        context: Context,
        endpoint: String,
        file: File,
        mime: String,
        failMessage: String,
        field: String = "file",
        resultKey: String = "url"
    ): Result<String> = withContext(Dispatchers.IO) { performFileUpload(context, endpoint, failMessage, resultKey, field, file, mime) }

    /**
     * MAX_VOICE_MINUTES divides 94,371,840 bytes (90 × 1024 × 1024) by this rate, so it must be
     * positive. Both divisions truncate; at 16,000 B/s that is 5,898 s, which gives 98 minutes.
     */
    val VOICE_BYTES_PER_SECOND: Long get() = VoiceRecorder.bytesPerSecond

    /** Longest voice clip in minutes that fits in 90 MiB. */
    val MAX_VOICE_MINUTES: Int get() = (94_371_840L / VOICE_BYTES_PER_SECOND / 60).toInt()

    /** Uploads a finished voice recording on the IO dispatcher. */
    suspend fun uploadVoice(context: Context, file: File, onProgress: ((Long, Long) -> Unit)? = null): Result<String> =
        withContext(Dispatchers.IO) { uploadVoice(file, context, onProgress) }

    /**
     * Message for a voice upload response: the server's own 'message' when present, otherwise one
     * chosen by status code.
     */
    internal fun voiceServerMessage(status: Int, json: JSONObject?): String {
        // A null json and a missing key both end up as "". A whitespace-only message counts as
        // absent.
        val fromServer = json?.optString("message").orEmpty().trim()
        if (fromServer.isNotBlank()) return fromServer
        // Branches are tried top to bottom, so the single codes win over the ranges. A 2xx status
        // lands here only when the body has no usable message.
        return when (status) {
            401  -> "نشست شما منقضی شده — دوباره وارد شوید. ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            403  -> "این حساب اجازه\u0654 انتشار ویس ندارد."
            408  -> "سرور مهلتِ دریافت را تمام کرد (۴۰۸) — نت کند بود. ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            413  -> "سرور این حجم را نپذیرفت (۴۱۳) — سقفِ حجمِ nginx یا آروان کمتر از حجمِ این ویس است. ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            429  -> "درخواست\u200cها زیاد شد — چند لحظه بعد دوباره تلاش کنید. ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            in 500..599 -> "سرور ویس را ذخیره نکرد (خطای $status). ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            // success code but an unreadable body
            in 200..299 -> "سرور پاسخِ نامفهوم داد و مسیرِ ویس را برنگرداند. ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
            else -> "آپلود ویس ناموفق بود (کد $status). ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
        }
    }


    /**
     * Human-readable, Persian explanation for a failed/interrupted **voice-note** upload:
     * tells why (file missing, timeout, no network, socket cut …) and that the recording is
     * intact on the phone so "انتشار" can be re-tapped. [sent]/[total] are the byte counts
     * when known, so the user sees how far the upload got.
     */
    internal fun voiceNetworkMessage(e: Exception, sent: Long, total: Long): String {
        // The suffix appears only when both counts are positive, so an upload that failed before
        // any byte was sent gets no progress text.
        val progress = if (sent > 0 && total > 0)
            " (${Fa.bytes(sent)} از ${Fa.bytes(total)} فرستاده شد)" else ""
        // Order matters here: every specific network exception above is also an IOException, so
        // the IOException branch must stay after them or it would catch them all and show only the
        // generic "connection cut" text.
        val reason = when (e) {
            is FileNotFoundException -> "فایلِ ویس روی گوشی خوانده نشد"
            is SocketTimeoutException -> "ارتباط کند شد و مهلت تمام شد"
            is UnknownHostException -> "نامِ سایت پیدا نشد — اینترنت یا DNSِ گوشی مشکل دارد"
            is ConnectException, is NoRouteToHostException -> "اتصال به سرور برقرار نشد"
            is SSLException -> "اتصالِ امن با سرور برقرار نشد"
            is IOException -> "اتصال وسطِ ارسال قطع شد"
            else -> "خطای غیرمنتظره (${e.javaClass.simpleName})"
        }
        return "ارسالِ ویس کامل نشد: $reason$progress. " +
            "ویس روی گوشی محفوظ است — دوباره «انتشار» را بزنید."
    }

    /** Copies the picked document into a temporary file and uploads it off the main thread. */
    suspend fun uploadDoc(context: Context, uri: Uri, fileName: String, size: Long): Result<DocUpload> =
        withContext(Dispatchers.IO) {
            val file = File.createTempFile("doc", null, context.cacheDir)
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: return@withContext Result.Err("فایل روی گوشی خوانده نشد")
                input.use { src -> file.outputStream().use { src.copyTo(it) } }
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                when (val r = uploadFile(context, "/api/portfolio/docs", file, mime, "آپلود مدرک ناموفق بود")) {
                    is Result.Ok -> Result.Ok(DocUpload(r.data, fileName, size))
                    is Result.Err -> r
                }
            } finally {
                // Runs on every exit, including the early return when the stream cannot be opened
                // and any thrown exception, so no copy is left in the cache dir.
                file.delete()
            }
        }

    /** Registers an uploaded file on a portfolio item, voice note and/or group; blank ids are left out. */
    suspend fun attachFile(
        context: Context, itemId: String?, voiceId: String?, path: String, name: String, size: Long,
        groupId: String? = null,
    ): Result<out JSONObject> {
        val body = JSONObject().put("path", path).put("name", name).put("size", size)
        // Blank ids are omitted rather than sent as empty strings.
        if (!groupId.isNullOrBlank()) body.put("groupId", groupId)
        if (!itemId.isNullOrBlank()) body.put("itemId", itemId)
        if (!voiceId.isNullOrBlank()) body.put("voiceId", voiceId)
        return request(context, "POST", "/api/portfolio/files", body)
    }

    /** Removes a file link; blank ids are left out of the query. */
    suspend fun detachFile(context: Context, itemId: String?, voiceId: String?, path: String): Result<out JSONObject> {
        // The path is always sent, and every value is URL-encoded as UTF-8.
        val query = StringBuilder("?path=").append(URLEncoder.encode(path, "UTF-8"))
        if (!itemId.isNullOrBlank()) query.append("&itemId=").append(URLEncoder.encode(itemId, "UTF-8"))
        if (!voiceId.isNullOrBlank()) query.append("&voiceId=").append(URLEncoder.encode(voiceId, "UTF-8"))
        return request(context, "DELETE", "/api/portfolio/files$query")
    }

    suspend fun uploadImage(context: Context, file: File): Result<String> =
        uploadFile(context, "/api/admin/image-upload", file, "image/jpeg", "آپلود نمودار ناموفق بود")

    suspend fun uploadAvatar(context: Context, file: File): Result<String> =
        uploadFile(context, "/api/account/avatar", file, "image/jpeg", "آپلود عکس پروفایل ناموفق بود",
            "avatar", "avatar")

    /** Quotes for [symbols]; the cache key uses the sorted list so the order doesn't matter. */
    suspend fun quotes(context: Context, symbols: List<String>): Result<String> {
        val s = URLEncoder.encode(symbols.joinToString(","), "UTF-8")
        // The request keeps the caller's order but the key is sorted, so ["B","A"] and ["A","B"]
        // share the entry "quotes:A,B".
        return cachedGet(context, "quotes:" + symbols.sorted().joinToString(","), "/api/app/quotes?s=$s")
    }

    suspend fun marketCache(context: Context, key: String): Result<String> =
        cachedGet(context, key, "/api/market-cache/$key")

    /** Symbol search; each row of `r` is `[symbol, label]`, rows with a blank symbol are skipped. */
    suspend fun symbolSearch(context: Context, query: String): Result<List<SymbolHit>> {
        return when (val r = getRaw(context, "/api/app/symbol-search?q=" + URLEncoder.encode(query, "UTF-8"))) {
            is Result.Ok -> {
                val list = ArrayList<SymbolHit>()
                try {
                    // A blank body or a missing "r" array yields Ok with an empty list rather than
                    // an error.
                    val rows = JSONObject(r.data.ifBlank { "{}" }).optJSONArray("r")
                    for (i in 0 until (rows?.length() ?: 0)) {
                        // Rows that are not arrays are skipped, not treated as failures.
                        val row = rows?.optJSONArray(i) ?: continue
                        val symbol = row.optString(0)
                        if (symbol.isNotBlank()) list.add(SymbolHit(symbol, row.optString(1)))
                    }
                } catch (e: Exception) {
                    Log.w("MarketPulse", "پاسخ جست\u200cوجوی نماد خوانده نشد", e)
                    return Result.Err("پاسخ جست\u200cوجو خوانده نشد")
                }
                Result.Ok(list)
            }
            is Result.Err -> r
        }
    }

    /** GET through the offline cache: a fresh body is stored under [cacheKey], a failure serves the last stored one. */
    private suspend fun cachedGet(context: Context, cacheKey: String, path: String): Result<String> =
        withContext(Dispatchers.IO) {
            val cache = context.getSharedPreferences("api_cache", Context.MODE_PRIVATE)
            // On failure the last stored body comes back as Ok, so callers cannot tell stale data
            // from fresh. The original Err is returned only when nothing was ever stored under
            // this key.
            when (val r = getRaw(context, path)) {
                is Result.Ok -> {
                    // The cache is written only on success, so an error never replaces the last
                    // good body.
                    cache.edit().putString(cacheKey, r.data).apply()
                    r
                }
                is Result.Err -> cache.getString(cacheKey, null)?.let { Result.Ok(it) } ?: r
            }
        }

    /** Today's summary for the requested [basis]. */
    suspend fun todaySummary(context: Context, basis: Basis): Result<TodaySummary> =
        when (val r = getRaw(context, "/api/portfolio/today-summary?basis=${basis.wire}")) {
            is Result.Ok -> parseTodaySummary(r.data, basis)
            is Result.Err -> r
        }

    /** Parses a today-summary body; a missing or unreadable basis reads as Close without fallback. */
    internal fun parseTodaySummary(raw: String, asked: Basis): Result<TodaySummary> {
        val parsed = FreeSummary.parse(raw) ?: return Result.Err("خلاصه\u0654 امروز در دسترس نیست")
        // The defaults are set before the try, so a body that is not a JSON object keeps Close and
        // fallback false.
        var basis = Basis.Close; var fallback = false
        try {
            JSONObject(raw).let {
                basis = Basis.from(it.optString("priceBasis")) ?: Basis.Close
                fallback = it.optBoolean("priceBasisFallback", false)
            }
        } catch (e: Exception) {
        }
        // Both the basis asked for and the one served are kept, so the caller can tell when they
        // differ.
        return Result.Ok(TodaySummary(parsed, basis, asked, fallback))
    }

    /** Saved price-basis preference; `Ok(null)` when none is saved. */
    suspend fun priceBasisPref(context: Context): Result<Basis?> {
        val r = request(context, "GET", "/api/app/price-basis", null)
        if (r is Result.Err) return r
        val d = (r as Result.Ok).data.optJSONObject("data")
        // An explicit JSON null is checked first because org.json's optString turns it into the
        // text "null" rather than null.
        return Result.Ok(d?.takeUnless { it.isNull("basis") }?.optString("basis")?.let(Basis::from))
    }

    /** Saves the price-basis choice; falls back to [basis] when the reply carries none. */
    suspend fun savePriceBasis(context: Context, basis: Basis): Result<Basis> {
        val body = JSONObject().put("basis", basis.wire)
        val r = request(context, "PUT", "/api/app/price-basis", body)
        if (r is Result.Err) return r
        // When the reply has no data object, or its basis is one Basis.from does not map, the
        // requested basis is reported as saved.
        val saved = Basis.from((r as Result.Ok).data.optJSONObject("data")?.optString("basis")) ?: basis
        return Result.Ok(saved)
    }

    /** Portfolio value history for [range], optionally limited to [basket]; served through the cache. */
    suspend fun valueHistory(context: Context, range: String, basket: String? = null): Result<ValueHistory> {
        val q = buildString {
            append("range="); append(range)
            if (basket != null) { append("&basket="); append(basket) }
        }
        // A missing basket is keyed as "-", e.g. "pv-history:1m:-", so it never shares an entry
        // with a named basket.
        return when (val r = cachedGet(context, "pv-history:$range:${basket ?: "-"}", "/api/portfolio/value-history?$q")) {
            is Result.Ok -> ValueHistory.parse(r.data)?.let { Result.Ok(it) } ?: Result.Err("تاریخچه\u0654 ارزش پورتفو در دسترس نیست")
            is Result.Err -> r
        }
    }


    /**
     * Custom-range portfolio value history. The window echoed by the server
     * must match the requested days and trading mode; otherwise the range is
     * reported as not yet enabled on the server.
     */
    suspend fun customValueHistory(
        context: Context,
        range: CustomRange,
        basket: String,
    ): Result<ValueHistory> {
        val q =
            "range=custom&days=${range.days}&mode=${range.wireMode}&basket=$basket"
        // The key holds every query value, so ranges differing only in days, mode or basket never
        // share a cached response.
        val cacheKey = "pv-history:custom:${range.days}:${range.wireMode}:$basket"
        return when (val result = cachedGet(context, cacheKey, "/api/portfolio/value-history?$q")) {
            is Result.Ok -> {
                val parsed = ValueHistory.parse(result.data)
                val window = parsed?.window
                when {
                    parsed == null ->
                        Result.Err("تاریخچه ارزش پورتفو در دسترس نیست")
                    // A missing echoed window counts as a mismatch too. Code -2 sets this case
                    // apart from the parse failure above, which carries no code.
                    window == null || window.days != range.days || window.trading != range.trading ->
                        Result.Err("این بازه هنوز روی سرور فعال نشده است", -2)
                    else -> Result.Ok(parsed)
                }
            }
            is Result.Err -> result
        }
    }

    // --- App settings ---

    suspend fun capital(context: Context): Result<Long?> =
        when (val r = request(context, "GET", "/api/app/capital")) {
            is Result.Ok -> {
                // An explicit JSON null stays null instead of optLong's 0 default, so "unset"
                // reads differently from a capital of zero.
                val cap = r.data.optJSONObject("data")
                    ?.takeUnless { it.isNull("capital") }?.optLong("capital")
                Result.Ok(cap)
            }
            is Result.Err -> r
        }

    suspend fun saveCapital(context: Context, value: Long): Result<Long> {
        val body = JSONObject().put("capital", value)
        return when (val r = request(context, "PUT", "/api/app/capital", body)) {
            is Result.Ok -> {
                // When the response omits capital or sends it as null, the value just sent is
                // reported back.
                val cap = r.data.optJSONObject("data")
                    ?.takeUnless { it.isNull("capital") }?.optLong("capital") ?: value
                Result.Ok(cap)
            }
            is Result.Err -> r
        }
    }

    /**
     * Basket selection as returned by the server. Rows with a blank or "null"
     * basket are skipped, capital is never negative and a "null" note reads
     * as empty.
     */
    internal fun parseBasketPrefs(root: JSONObject): BasketPrefs {
        val data = root.optJSONObject("data")
        val arr = data?.optJSONArray("baskets") ?: JSONArray()
        // Entries that are not JSON objects are dropped rather than failing the whole list.
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val wire = o.optString("basket").uppercase()
            if (wire.isBlank() || wire == "NULL") null
            else BasketPref(
                wire = wire,
                label = o.optString("label"),
                description = o.optString("description"),
                selected = o.optBoolean("selected", true),
                capital = o.optLong("capital").coerceAtLeast(0L),
            )
        }
        return BasketPrefs(
            baskets = items,
            configured = data?.optBoolean("configured") == true,
            note = data?.optString("note").orEmpty().let { if (it == "null") "" else it },
        )
    }

    suspend fun baskets(context: Context): Result<BasketPrefs> =
        when (val r = request(context, "GET", "/api/app/baskets")) {
            is Result.Ok -> Result.Ok(parseBasketPrefs(r.data))
            is Result.Err -> r
        }

    suspend fun saveBaskets(
        context: Context,
        items: List<BasketPref>,
        smsOffCode: String? = null,
    ): Result<BasketPrefs> {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("basket", it.wire)
                    .put("selected", it.selected)
                    .put("capital", it.capital),
            )
        }
        val body = JSONObject().put("baskets", arr)
        // The smsOffCode field is sent only when the caller has a code; an
        // ordinary update omits it.
        if (smsOffCode != null) body.put("smsOffCode", smsOffCode)
        // When an opt-out code is sent the request goes without auth, and the code travels in the
        // body instead; an ordinary save is authenticated.
        return when (val r = request(context, "PUT", "/api/app/baskets", body)) {
            is Result.Ok -> Result.Ok(parseBasketPrefs(r.data))
            is Result.Err -> r
        }
    }

    suspend fun requestBasketSmsOffCode(context: Context, basket: String): Result<Unit> {
        val body = JSONObject().put("basket", basket)
        return when (val r = request(context, "POST", "/api/app/baskets/sms-optout/request", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // --- Notify settings ---

    suspend fun requestNotifyOffCode(context: Context, setting: String): Result<Unit> {
        val body = JSONObject().put("setting", setting)
        return when (val r = request(context, "POST", "/api/app/notify-settings/otp/request", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    suspend fun confirmNotifyOff(context: Context, setting: String, code: String): Result<Unit> {
        val body = JSONObject().put("setting", setting).put("code", code)
        return when (val r = request(context, "POST", "/api/app/notify-settings/otp/confirm", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // --- Telegram link ---

    /** Fetches the Telegram link for this account. */
    suspend fun telegramLink(context: Context): Result<TelegramLink> =
        when (val r = request(context, "GET", "/api/app/telegram")) {
            is Result.Ok -> Result.Ok(TelegramLink.parse(r.data))
            is Result.Err -> r
        }


    // Api calls for Telegram linking, support tickets, app version checks, videos and UI config.

    /** Save this user's Telegram bot token. */
    suspend fun saveTelegramBotToken(context: Context, botToken: String): Result<TelegramLink> {
        val body = JSONObject().put("botToken", botToken)
        return when (val r = request(context, "PUT", "/api/app/telegram", body)) {
            is Result.Ok -> Result.Ok(TelegramLink.parse(r.data))
            is Result.Err -> r
        }
    }

    /** Delete this user's saved token. */
    suspend fun unlinkTelegram(context: Context): Result<Unit> =
        when (val r = request(context, "DELETE", "/api/app/telegram")) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }

    /** Send a test Telegram notification. Returns the server's message. */
    suspend fun telegramTest(context: Context): Result<String?> =
        when (val r = request(context, "POST", "/api/app/telegram/test", JSONObject())) {
            is Result.Ok -> {
                val data = r.data.optJSONObject("data")
                // Nested data.message wins, and the top-level message is used only when that one
                // is missing, blank or "null". For example, {"data":{"message":"
                // "},"message":"ok"} gives "ok".
                Result.Ok(clean(data?.optString("message")) ?: clean(r.data.optString("message")))
            }
            is Result.Err -> r
        }

    // Trimmed text, or null when blank or the literal "null".
    private fun clean(s: String?) = s?.trim()?.takeIf { it.isNotBlank() && it != "null" }

    // ── Support tickets ───────────────────────────────────────────────────────────────────────────

    /** Open a new ticket with a text message. Returns the ticket id + first-message id. */
    suspend fun createTicket(context: Context, subject: String, message: String): Result<NewTicket> {
        val body = JSONObject().put("subject", subject).put("message", message)
        return when (val r = request(context, "POST", "/api/account/tickets", body)) {
            is Result.Ok -> {
                val data = r.data.optJSONObject("data")
                val id = clean(data?.optString("id"))
                // A success reply without a usable ticket id is turned into an Err, so callers
                // never get a NewTicket with an empty id.
                if (data != null && id != null) {
                    // The first-message id is null when messages is missing, empty or its first
                    // entry isn't an object. NewTicket still carries the ticket id in that case.
                    val firstMsg = data.optJSONArray("messages")?.optJSONObject(0)?.optString("id")
                    Result.Ok(NewTicket(id, clean(firstMsg)))
                } else Result.Err("تیکت ثبت شد ولی شناسه‌اش برنگشت")
            }
            is Result.Err -> r
        }
    }

    /** List the signed-in user's tickets. */
    suspend fun tickets(context: Context): Result<List<TicketSummary>> =
        when (val r = request(context, "GET", "/api/account/tickets?limit=50")) {
            is Result.Ok -> {
                // A missing data object or tickets array counts as an empty list, not an error.
                val arr = r.data.optJSONObject("data")?.optJSONArray("tickets") ?: JSONArray()
                // Array entries that aren't objects are dropped rather than failing the whole
                // list.
                Result.Ok((0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(TicketSummary::from) })
            }
            is Result.Err -> r
        }

    /** One ticket with its full message thread. */
    suspend fun ticket(context: Context, id: String): Result<TicketThread> =
        when (val r = request(context, "GET", "/api/account/tickets/$id")) {
            is Result.Ok -> {
                val data = r.data.optJSONObject("data")
                // A success reply without a data object is reported as not found.
                if (data != null) Result.Ok(TicketThread.from(data)) else Result.Err("تیکت پیدا نشد")
            }
            is Result.Err -> r
        }

    /** Reply to a ticket; returns the new message id. */
    suspend fun replyTicket(context: Context, id: String, message: String): Result<String?> {
        val body = JSONObject().put("message", message)
        return when (val r = request(context, "POST", "/api/account/tickets/$id/messages", body)) {
            is Result.Ok -> Result.Ok(clean(r.data.optJSONObject("data")?.optString("id")))
            is Result.Err -> r
        }
    }

    /**
     * Attach a picked file to a ticket message.
     * Runs on the IO dispatcher.
     */
    suspend fun uploadTicketFile(
        context: Context, ticketId: String, messageId: String, uri: Uri, fileName: String, size: Long,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The block takes fileName first, so its argument order differs from this function's
        // parameters.
        uploadTicketFile(fileName, context, ticketId, messageId, size, uri)
    }

    /** GET /api/app-version → the update-gate payload (null on error). */
    suspend fun versionGate(context: Context): UpdateInfo? {
        // The app's own version code is sent with the request. Any failure collapses to null, so
        // callers can't tell errors apart.
        val r = request(context, "GET", "/api/app-version?v=${AppVersionGate.myCode(context)}")
        // Endpoints.ingest sees every successful payload before it is parsed.
        return when (r) {
            is Result.Ok -> { Endpoints.ingest(context, r.data); AppVersionGate.parse(r.data) }
            is Result.Err -> null
        }
    }

    // Last raw videos response.

    /**
     * GET /api/app/videos?shape=2 → the video lists.
     * Returns Err on failure.
     */
    suspend fun videos(context: Context): Result<VideoLists> =
        when (val r = request(context, "GET", "/api/app/videos?shape=2")) {
            is Result.Ok -> { lastVideosJson = r.data; Result.Ok(VideoLists.parse(r.data)) }
            is Result.Err -> r
        }

    /**
     * GET /api/app/ui-config → the response JSON as a string.
     * Err on failure.
     */
    suspend fun uiConfig(context: Context): Result<String> =
        when (val r = request(context, "GET", "/api/app/ui-config?e=1&c=${AppVersionGate.myCode(context)}")) {
            is Result.Ok -> Result.Ok(r.data.toString())
            is Result.Err -> r
        }


    // ---- اعلان‌ها ----

    /** آخرین پیام عمومی فعال. */
    suspend fun announcement(context: Context): Result<PopupPayload?> {
        // The installed app's version code rides in the query.
        val path = "/api/app/announcement?e=1&c=${AppVersionGate.myCode(context)}"
        return when (val r = request(context, "GET", path)) {
            is Result.Ok -> Result.Ok(PopupPayload.parse(r.data as JSONObject))
            is Result.Err -> r
        }
    }

    /** پیام با شناسهٔ داده‌شده را می‌بندد. */
    suspend fun dismissAnnouncement(context: Context, id: String): Result<Unit> {
        val body = JSONObject().put("id", id)
        return when (val r = request(context, "POST", "/api/app/announcement/dismiss", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    /** تأیید دریافت پیام‌ها تا upTo. */
    suspend fun ackCatchup(context: Context, upTo: String): Result<Unit> {
        val body = JSONObject().put("upTo", upTo)
        return when (val r = request(context, "POST", "/api/app/catchup/ack", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // ---- پرداخت / اشتراک ----

    /** فهرست پلن‌های خرید. */
    suspend fun purchasePlans(context: Context): Result<PurchaseOptions> =
        when (val r = request(context, "GET", "/api/account/plans")) {
            is Result.Ok -> Result.Ok(PurchaseOptions.parse(r.data as JSONObject))
            is Result.Err -> r
        }

    /** درخواست پرداخت؛ با withTerms شرایط هم پذیرفته می‌شود. فقط URL درگاه را برمی‌گرداند. */
    suspend fun startPurchase(
        context: Context,
        planId: String,
        termsVersion: String,
        termsItemCount: Int,
        ticks: JSONArray? = null,
        elapsedMs: Long = 0L,
        appVersion: String = "",
        withTerms: Boolean = true,
    ): Result<String> {
        // Without withTerms only planId, platform and a non-blank appVersion are sent, so
        // termsVersion and termsItemCount are ignored.
        val body = JSONObject().put("planId", planId).apply {
            if (withTerms) {
                put("termsAccepted", true)
                put("termsVersion", termsVersion)
                put("termsItemCount", termsItemCount)
            }
        }.put("platform", "android")
        // Terms ticks and elapsed time go only with an acceptance. An empty ticks array and a zero
        // or negative elapsedMs are left out rather than sent.
        if (withTerms && ticks != null && ticks.length() > 0) body.put("termsTicks", ticks)
        if (withTerms && elapsedMs > 0) body.put("termsElapsedMs", elapsedMs)
        if (appVersion.isNotBlank()) body.put("appVersion", appVersion)
        return when (val r = request(context, "POST", "/api/payment/request", body)) {
            is Result.Ok -> {
                val url = (r.data as JSONObject).optJSONObject("data")?.optString("url").orEmpty()
                // Only a URL starting with "http" counts as success. A missing "data" object or
                // "url" yields an empty string, so an otherwise successful response becomes an
                // error.
                if (url.startsWith("http")) Result.Ok(url)
                else Result.Err("آدرس درگاه پرداخت دریافت نشد")
            }
            is Result.Err -> r
        }
    }

    // ---- پذیرش شرایط استفاده از خدمات ----

    internal fun parseTermsStatus(o: JSONObject): TermsStatus {
        // A missing "data" object reads as not accepted and not outdated. An acceptedAt that is
        // blank, or the text "null", becomes a Kotlin null.
        val data = o.optJSONObject("data")
        return TermsStatus(
            data?.optBoolean("accepted") == true,
            data?.optString("acceptedAt")?.takeIf { it.isNotBlank() && it != "null" },
            data?.optBoolean("outdated") == true,
        )
    }

    suspend fun getTermsStatus(context: Context): Result<TermsStatus> =
        when (val r = request(context, "GET", "/api/app/terms")) {
            is Result.Ok -> Result.Ok(parseTermsStatus(r.data as JSONObject))
            is Result.Err -> r
        }

    suspend fun acceptTerms(
        context: Context,
        code: String = "",
        ticks: JSONArray? = null,
        elapsedMs: Long = 0L,
        appVersion: String = "",
    ): Result<TermsStatus> {
        // This body always claims acceptance. Blank code or appVersion, empty ticks and
        // non-positive elapsedMs are omitted.
        val body = JSONObject().put("accepted", true).put("platform", "android")
        if (code.isNotBlank()) body.put("code", code)
        if (ticks != null && ticks.length() > 0) body.put("ticks", ticks)
        if (elapsedMs > 0) body.put("elapsedMs", elapsedMs)
        if (appVersion.isNotBlank()) body.put("appVersion", appVersion)
        return when (val r = request(context, "POST", "/api/app/terms", body)) {
            is Result.Ok -> Result.Ok(parseTermsStatus(r.data as JSONObject))
            is Result.Err -> r
        }
    }

    suspend fun requestTermsOtp(context: Context): Result<Unit> =
        when (val r = request(context, "POST", "/api/app/terms/otp/request", JSONObject())) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }


    // Network calls of the Api object for the terms document, the welcome voice, push tokens and my holdings.
    // Declared elsewhere in Api and used here:
    //   internal suspend fun request(context: Context, method: String, path: String, body: JSONObject?, retrySafe: Boolean, readTimeoutMs: Int): Result<JSONObject>
    //     (body, retrySafe and readTimeoutMs have default values)
    //   enum class Basis (has property wire)
    //   sealed class Result<out T> (Ok with data, Err with message and status)
    //   class TermsSection
    //   class WelcomeVoice

    /** سند شرایط استفاده: `title` عنوان سند و `sections` لیست بخش‌ها (هر بخش `heading` + `body` = لیست
     *  پاراگراف‌ها). در خطای شبکه، پاسخ جایگزین روی Dispatchers.IO گرفته می‌شود. */
    suspend fun getTermsDocument(context: Context): Result<Pair<String, List<TermsSection>>> {
        var r = request(context, "GET", "/api/app/terms/document", null)
        // Only network-class failures trigger the fallback. If the fallback yields null, the
        // original Err is kept and returned below.
        if (r is Result.Err && NetStatus.isNetworkError(r.status)) {
            withContext(Dispatchers.IO) { loadTermsDocument(context) }?.let { r = Result.Ok(it) }
        }
        // At this point r is either Ok, from the request or the fallback, or the untouched Err, so
        // the cast cannot fail.
        val ok = r as? Result.Ok
            ?: return r as Result.Err
        val data = ok.data.optJSONObject("data")
        val arr = data?.optJSONArray("sections")
        val sections = mutableListOf<TermsSection>()
        for (i in 0 until (arr?.length() ?: 0)) {
            // Entries that are not JSON objects are skipped rather than failing the whole
            // document.
            val o = arr?.optJSONObject(i) ?: continue
            val bodyArr = o.optJSONArray("body")
            val body = mutableListOf<String>()
            for (j in 0 until (bodyArr?.length() ?: 0)) {
                // Blank paragraphs are dropped. A section whose paragraphs are all blank is still
                // added, with an empty body.
                bodyArr?.optString(j)?.takeIf { it.isNotBlank() }?.let { body.add(it) }
            }
            val heading = o.optString("heading").orEmpty()
            sections.add(TermsSection(heading, body))
        }
        // An Ok response with no usable sections is still reported as an error.
        if (sections.isEmpty()) return Result.Err("متن توافق\u200cنامه دریافت نشد")
        return Result.Ok(data?.optString("title").orEmpty() to sections)
    }

    /** تفسیر داده‌ی صوتی خوش‌آمد از پاسخ GET/POST `/api/app/welcome-voice` — بدنه‌ی مستقیم یا پیچیده در
     *  `data` هر دو پشتیبانی می‌شوند؛ متن‌ها از `copy`. `minCoverage` خارج از (0, 1] ⇒ 0.9. */
    private fun parseWelcomeVoice(data: JSONObject?): WelcomeVoice {
        // Accepts both a body wrapped in "data" and a bare body. With no "data" object, the top
        // level itself is read.
        val inner = data?.optJSONObject("data") ?: data
        val copy = inner?.optJSONObject("copy")
        // optDouble gives NaN for a missing or non-numeric key. That case, zero, negatives and
        // anything above 1 all become 0.9. For example, 0.75 is kept and 1.5 becomes 0.9.
        val cov = inner?.optDouble("minCoverage")?.takeIf { !it.isNaN() && it > 0.0 && it <= 1.0 } ?: 0.9
        // Missing flags read as false, a missing durationMs reads as 0, and missing strings read
        // as empty.
        return WelcomeVoice(
            enabled = inner?.optBoolean("enabled") == true,
            required = inner?.optBoolean("required") == true,
            showCard = inner?.optBoolean("showCard") == true,
            confirmed = inner?.optBoolean("confirmed") == true,
            url = inner?.optString("url").orEmpty(),
            durationMs = inner?.optLong("durationMs") ?: 0L,
            version = inner?.optString("version").orEmpty(),
            minCoverage = cov,
            title = copy?.optString("title").orEmpty(),
            subtitle = copy?.optString("subtitle").orEmpty(),
            body = copy?.optString("body").orEmpty(),
            replayTitle = copy?.optString("replayTitle").orEmpty(),
            replaySubtitle = copy?.optString("replaySubtitle").orEmpty(),
        )
    }

    /** وضعیت داده‌ی صوتی خوش‌آمد به‌ازای نسخه‌ی اپ (`platform=android`). */
    suspend fun getWelcomeVoice(context: Context, appVersion: String): Result<WelcomeVoice> {
        val path = "/api/app/welcome-voice?platform=android" +
            "&appVersion=" + java.net.URLEncoder.encode(appVersion, "UTF-8")
        return when (val r = request(context, "GET", path, null)) {
            is Result.Ok -> Result.Ok(parseWelcomeVoice(r.data))
            is Result.Err -> r
        }
    }

    /** ثبت پخش داده‌ی صوتی خوش‌آمد (`POST /api/app/welcome-voice`) با coveredMs/durationMs/skipped و
     *  appVersion در صورت خالی نبودن. پاسخ دوباره پارس می‌شود؛ Err همان‌طور برمی‌گردد. */
    suspend fun confirmWelcomeVoice(
        context: Context,
        coveredMs: Long,
        durationMs: Long,
        skipped: Boolean,
        appVersion: String,
    ): Result<WelcomeVoice> {
        val body = JSONObject()
            .put("coveredMs", coveredMs)
            .put("durationMs", durationMs)
            .put("skipped", skipped)
            .put("platform", "android")
        // A blank version is left out of the body entirely rather than sent as an empty string.
        if (appVersion.isNotBlank()) body.put("appVersion", appVersion)
        return when (val r = request(context, "POST", "/api/app/welcome-voice", body)) {
            is Result.Ok -> Result.Ok(parseWelcomeVoice(r.data))
            is Result.Err -> r
        }
    }

    /** ثبت/تجدید توکن پوش برای همین دستگاه (POST /api/app/device-token). Best-effort: فقط boolean. */
    suspend fun registerPushToken(context: Context, token: String, appVersion: String, appVersionCode: Int): Boolean {
        val body = JSONObject().put("token", token).put("appVersion", appVersion).put("appVersionCode", appVersionCode)
        // Every Err, whatever its message or status, collapses to false.
        return request(context, "POST", "/api/app/device-token", body) is Result.Ok
    }

    /** حذف توکن (DELETE /api/app/device-token?token=…). Best-effort. */
    suspend fun deletePushToken(context: Context, token: String) {
        val path = "/api/app/device-token?token=" + java.net.URLEncoder.encode(token, "UTF-8")
        // The result is ignored, so a failed delete is silent to the caller.
        request(context, "DELETE", path)
    }

    // ===== انتخاب‌های من — my-portfolio =====

    /** لیست انتخاب‌های کاربر برای basis معین (GET /api/app/my-portfolio?basis=). */
    suspend fun myHoldings(context: Context, basis: Basis): Result<MyHoldingsPage> {
        return when (val r = request(context, "GET", "/api/app/my-portfolio?basis=${basis.wire}")) {
            is Result.Ok -> Result.Ok(parseMyHoldingsPage(r.data))
            is Result.Err -> r
        }
    }

    /** افزودن یک انتخاب (POST /api/app/my-portfolio). پاسخ row پارس‌شده. */
    suspend fun addMyHolding(context: Context, input: MyHoldingInput): Result<MyHolding> {
        return when (val r = request(context, "POST", "/api/app/my-portfolio", input.toJson())) {
            is Result.Ok -> {
                // An Ok reply without data.holding is turned into an Err.
                val row = r.data.optJSONObject("data")?.optJSONObject("holding")
                if (row != null) Result.Ok(parseMyHolding(row))
                else Result.Err("پاسخ سرور ناقص بود")
            }
            is Result.Err -> r
        }
    }

    /** ویرایش یک انتخاب (PUT /api/app/my-portfolio/:id). پاسخ row پارس‌شده. */
    suspend fun updateMyHolding(context: Context, id: String, input: MyHoldingInput): Result<MyHolding> {
        // The id is encoded so a '/' stays inside one segment. For example, "a/b" becomes "a%2Fb".
        val path = "/api/app/my-portfolio/" + java.net.URLEncoder.encode(id, "UTF-8")
        return when (val r = request(context, "PUT", path, input.toJson())) {
            is Result.Ok -> {
                val row = r.data.optJSONObject("data")?.optJSONObject("holding")
                if (row != null) Result.Ok(parseMyHolding(row))
                else Result.Err("پاسخ سرور ناقص بود")
            }
            is Result.Err -> r
        }
    }


    /** HTTP client for the server API. */

    /** Sell part of a holding; returns the updated holdings list. */
    suspend fun sellMyHolding(context: Context, id: String, input: SellInput): Result<List<MyHolding>> {
        // The id is URL-encoded so a '/' or '?' in it stays inside one path segment. URLEncoder
        // uses form encoding, so a space becomes '+'.
        val path = "/api/app/my-portfolio/${URLEncoder.encode(id, "UTF-8")}/sell"
        return when (val r = request(context, "POST", path, input.toJson(), false)) {
            is Result.Ok -> {
                // A missing `data` or `holdings` gives an empty list, not an error. Entries that
                // are not objects are skipped.
                val arr = r.data.optJSONObject("data")?.optJSONArray("holdings")
                val list = ArrayList<MyHolding>(arr?.length() ?: 0)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { list.add(parseMyHolding(it)) }
                    }
                }
                Result.Ok(list)
            }
            is Result.Err -> r
        }
    }

    /** Delete one holding. */
    suspend fun deleteMyHolding(context: Context, id: String): Result<Boolean> {
        val path = "/api/app/my-portfolio/${URLEncoder.encode(id, "UTF-8")}"
        // The response body is ignored, so any successful response yields true.
        return when (val r = request(context, "DELETE", path, null, false)) {
            is Result.Ok -> Result.Ok(true)
            is Result.Err -> r
        }
    }

    /** Preview a holding event; an unparsable response becomes an error. */
    suspend fun holdingEventPreview(context: Context, req: HoldingEventRequest): Result<HoldingEventPreview> {
        // Preview and apply POST the same body shape to the same path, so whatever in `req` tells
        // them apart decides whether the server only previews or applies.
        return when (val r = request(context, "POST", "/api/app/my-portfolio/events", req.toJson(), false)) {
            is Result.Ok -> parseHoldingEventPreview(r.data)?.let { Result.Ok(it) }
                ?: Result.Err("پاسخ سرور ناقص بود — دوباره تلاش کنید")
            is Result.Err -> r
        }
    }

    /** Apply a holding event. */
    suspend fun holdingEventAction(context: Context, req: HoldingEventRequest): Result<HoldingEventActionResult> {
        return when (val r = request(context, "POST", "/api/app/my-portfolio/events", req.toJson(), false)) {
            is Result.Ok -> Result.Ok(parseHoldingEventAction(r.data))
            is Result.Err -> r
        }
    }

    /** Live read of the user's pending Telegram trade batch. */
    suspend fun batchStatus(context: Context): Result<BatchStatus> {
        return when (val r = request(context, "GET", "/api/portfolio/trade-batch", null, true)) {
            is Result.Ok -> Result.Ok(BatchStatus.parse(r.data))
            is Result.Err -> r
        }
    }

    /** Basis a Telegram trade batch resolves on. */
    enum class Basis(val wire: String) {
        Close("close"), Final("final");
        companion object {
            /**
             * Input is trimmed and lowercased, so " Close " matches. Null or any other value gives
             * null.
             */
            fun from(s: String?): Basis? = when (s?.trim()?.lowercase()) {
                "close" -> Close
                "final" -> Final
                else -> null
            }
        }
    }

    /** One basket-preference option. */
    data class BasketPref(
        val wire: String,
        val label: String,
        val description: String,
        val selected: Boolean,
        val capital: Long,
    )

    /** Discard the current Telegram trade batch (DELETE /api/portfolio/trade-batch?key=).
     *  Returns the server message, or a default one when it is blank. */
    suspend fun discardBatch(context: Context, key: String): Result<String> {
        val path = "/api/portfolio/trade-batch?key=${URLEncoder.encode(key, "UTF-8")}"
        return when (val r = request(context, "DELETE", path)) {
            is Result.Ok -> {
                val j = r.data
                // The message comes from `data.message` if it is non-blank, then the top-level
                // `message`, then the built-in text.
                val msg = (j.optJSONObject("data")?.optString("message")?.takeIf { it.isNotBlank() })
                    ?: j.optString("message").ifBlank { "فهرست بدون پیامک بسته شد." }
                Result.Ok(msg)
            }
            is Result.Err -> r
        }
    }

    /** Queue the pending Telegram trade batch as SMS. Returns the server's queue summary. */
    suspend fun sendBatchSms(context: Context): Result<BatchSendResult> {
        val body = JSONObject().put("confirm", true)
        return when (val r = request(context, "POST", "/api/portfolio/trade-batch", body)) {
            is Result.Ok -> {
                val j = r.data
                val d = j.optJSONObject("data")
                // If `data` is absent, `queued` is 0 and `code` is empty, while the message still
                // falls back as in `discardBatch`.
                val result = BatchSendResult(
                    queued = d?.optInt("queued", 0) ?: 0,
                    code = d?.optString("code").orEmpty(),
                    message = (d?.optString("message")?.takeIf { it.isNotBlank() })
                        ?: j.optString("message").ifBlank { "پیامک در صف نشست." },
                )
                Result.Ok(result)
            }
            is Result.Err -> r
        }
    }



    /** باسکت سبد تنظیم‌شدهٔ اکانت */
    data class BasketPrefs(val baskets: List<BasketPref>, val configured: Boolean, val note: String)

    /** نتیجهٔ ثبت ارسال دستی */
    data class BatchSendResult(val queued: Int, val code: String, val message: String)

    /** وضعیت دسته پیامک */
    data class BatchStatus(
        val pending: Int, val buy: Int, val sell: Int, val content: Int, val recipients: Int,
        val smsEnabled: Boolean, val patternSet: Boolean,
        val blockedMessage: String?,
        // کلید یکتای رویداد؛ مقدار خالی یا "null" به null تبدیل می‌شود.
        val eventKey: String? = null,
    ) {
        val blocked get() = !smsEnabled || !patternSet   // با پیامک غیرفعال یا الگوی تنظیم‌نشده ارسال مسدود است
        companion object {
            /**
             * Both flags are true so that blocked stays false for the empty default.
             */
            val Empty = BatchStatus(0, 0, 0, 0, 0,
                smsEnabled = true, patternSet = true, blockedMessage = null)
            /**
             * A missing smsEnabled or patternSet flag counts as true and does not block sending. A
             * missing pending or recipients object yields zero counts.
             */
            fun parse(root: JSONObject): BatchStatus {
                // Without a data object this returns Empty, so the caller sees zero counts and an
                // unblocked state rather than an error.
                val d = root.optJSONObject("data") ?: return Empty
                val p = d.optJSONObject("pending")
                val r = d.optJSONObject("recipients")
                // The sell count adds sell and sellPartial, so {"sell":2,"sellPartial":1} gives
                // sell = 3.
                return BatchStatus(
                    pending = p?.optInt("total", 0) ?: 0,
                    buy = p?.optInt("buy", 0) ?: 0,
                    sell = (p?.optInt("sell", 0) ?: 0) + (p?.optInt("sellPartial", 0) ?: 0),
                    content = p?.optInt("content", 0) ?: 0,
                    recipients = r?.optInt("total", 0) ?: 0,
                    smsEnabled = d.optBoolean("smsEnabled", true),
                    patternSet = d.optBoolean("patternSet", true),
                    blockedMessage = d.optJSONObject("blocked")?.optString("message")?.takeIf { it.isNotBlank() },
                    eventKey = d.optString("eventKey").takeIf { it.isNotBlank() && it != "null" },
                )
            }
        }
    }

    // ─── پروفایل ─────────────────────────────────────────────────────────────

    data class ProfileInfo(val name: String?, val phone: String?, val avatar: String?)

    // ─── تیکت ────────────────────────────────────────────────────────────────

    data class NewTicket(val id: String, val firstMessageId: String?)

    /** فایل بارگذاری‌شده در سرور */
    data class DocUpload(val path: String, val name: String, val size: Long)

    data class SymbolHit(val name: String, val fullName: String)

    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * The default status of 0 matches neither 401 nor 403, so both checks are false.
         */
        data class Err(val message: String, val status: Int = 0) : Result<Nothing>() {
            val needsLogin get() = status == 401
            val needsSubscription get() = status == 403
        }
    }



  // ── Terms ────────────────────────────────────────────────────
  data class TermsSection(val heading: String, val body: List<String>)
  data class TermsStatus(val accepted: Boolean, val acceptedAt: String?, val outdated: Boolean)

  // ── Today ────────────────────────────────────────────────────
  data class TodaySummary(val summary: FreeSummary, val basis: Basis, val asked: Basis,
      val fallback: Boolean)

  // ── V5 rows ──────────────────────────────────────────────────
  data class V5Row(val watchStage: String?, val stopLossRial: Double?,
      val takeProfitRial: Double?, val basket: String?)

  // ── Welcome voice ────────────────────────────────────────────
  data class WelcomeVoice(
    val enabled: Boolean,
    val required: Boolean,
    val showCard: Boolean,
    val confirmed: Boolean,
    val url: String,
    val durationMs: Long,
    val version: String,
    val minCoverage: Double,
    val title: String,
    val subtitle: String,
    val body: String,
    val replayTitle: String,
    val replaySubtitle: String,
  )

  // ── Voice-upload progress ─────────────────────────────────────
  /** Live state of the in-flight (or failed) voice upload. Compose-observed. */
  object VoiceUpload {
    var active by mutableStateOf(false); private set
    var sentBytes by mutableStateOf(0L); private set
    var totalBytes by mutableStateOf(0L); private set
    /** Request body fully sent; waiting on the server. */
    var awaitingServer by mutableStateOf(false); private set
    /** Non-null ⇒ last attempt failed. */
    var lastError by mutableStateOf<String?>(null); private set

    /**
     * Zero when the total is unknown (zero or below), and clamped so a send count above the total
     * never reads past full; 512 of 2048 bytes gives 0.25.
     */
    val fraction: Float
      get() = if (totalBytes <= 0L) 0f
              else (sentBytes.toDouble() / totalBytes.toDouble()).toFloat().coerceIn(0f, 1f)
    /**
     * Truncates rather than rounds, so 0.999 shows 99 and only a full send shows 100.
     */
    val percent: Int
      get() = (fraction * 100f).toInt().coerceIn(0, 100)

    fun dismissError() { lastError = null }

    internal fun begin(total: Long) {
      totalBytes = total; sentBytes = 0; awaitingServer = false; lastError = null; active = true
    }
    /**
     * Keeps the total, the error and the active flag; only the progress starts over.
     */
    internal fun rewind() { sentBytes = 0; awaitingServer = false } // fresh attempt
    internal fun advance(sent: Long) { sentBytes = sent }
    /**
     * Pins the sent count to the total so the bar reads full while the server responds.
     */
    internal fun waitForServer() { sentBytes = totalBytes; awaitingServer = true }
    /**
     * A null error means the last attempt succeeded.
     */
    internal fun finish(error: String?) {
      active = false; awaitingServer = false; lastError = error
    }
  }
}
