package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Api calls for Telegram linking, support tickets, app version checks, videos and UI config.
object Api {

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
        when (val r = request(context, "DELETE", "/api/app/telegram", auth = true)) {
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
        when (val r = request(context, "GET", "/api/account/tickets?limit=50", auth = true)) {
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
        when (val r = request(context, "GET", "/api/account/tickets/$id", auth = true)) {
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
        uploadTicketFileBlock(fileName, context, ticketId, messageId, size, uri)
    }

    /** GET /api/app-version → the update-gate payload (null on error). */
    suspend fun versionGate(context: Context): UpdateInfo? {
        // The app's own version code is sent with the request. Any failure collapses to null, so
        // callers can't tell errors apart.
        val r = request(context, "GET", "/api/app-version?v=${AppVersionGate.myCode(context)}", auth = true)
        // Endpoints.ingest sees every successful payload before it is parsed.
        return when (r) {
            is Result.Ok -> { Endpoints.ingest(context, r.data); AppVersionGate.parse(r.data) }
            is Result.Err -> null
        }
    }

    // Last raw videos response.
    @Volatile private var lastVideosJson: JSONObject? = null

    /**
     * GET /api/app/videos?shape=2 → the video lists.
     * Returns Err on failure.
     */
    suspend fun videos(context: Context): Result<VideoLists> =
        when (val r = request(context, "GET", "/api/app/videos?shape=2", auth = true)) {
            is Result.Ok -> { lastVideosJson = r.data; Result.Ok(VideoLists.parse(r.data)) }
            is Result.Err -> r
        }

    /**
     * GET /api/app/ui-config → the response JSON as a string.
     * Err on failure.
     */
    suspend fun uiConfig(context: Context): Result<String> =
        when (val r = request(context, "GET", "/api/app/ui-config?e=1&c=${AppVersionGate.myCode(context)}", auth = true)) {
            is Result.Ok -> Result.Ok(r.data.toString())
            is Result.Err -> r
        }
}
