package com.lanvinix.marketpulse.net

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

/** HTTP client for the server API. */
object Api {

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

}
