package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.util.TextEntity
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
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
    internal suspend fun request(context: Context, method: String, path: String, body: JSONObject? = null, retrySafe: Boolean = false, readTimeoutMs: Int = TIMEOUT): Result<JSONObject> = withContext(Dispatchers.IO) { performRequest(method, context, path, retrySafe, readTimeoutMs, body) }

    // Reads a raw text body on Dispatchers.IO.
    private suspend fun getRaw(context: Context, path: String): Result<String> = withContext(Dispatchers.IO) { performRaw(context, path) }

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
        val empty = synchronized(v5Rows) { v5Rows.isEmpty() }
        if (!empty) return
        captureV5Rows(root)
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

}
