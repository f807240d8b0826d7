package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.audio.VoiceRecorder
import com.lanvinix.marketpulse.util.TextEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Server client for the portfolio and market-voice endpoints.
 */
object Api {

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
    ): Result<String> = withContext(Dispatchers.IO) { uploadFileBody(context, endpoint, failMessage, resultKey, field, file, mime) }

    /**
     * MAX_VOICE_MINUTES divides 94,371,840 bytes (90 × 1024 × 1024) by this rate, so it must be
     * positive. Both divisions truncate; at 16,000 B/s that is 5,898 s, which gives 98 minutes.
     */
    val VOICE_BYTES_PER_SECOND: Long get() = VoiceRecorder.bytesPerSecond

    /** Longest voice clip in minutes that fits in 90 MiB. */
    val MAX_VOICE_MINUTES: Int get() = (94_371_840L / VOICE_BYTES_PER_SECOND / 60).toInt()

    /** Uploads a finished voice recording on the IO dispatcher. */
    suspend fun uploadVoice(context: Context, file: File, onProgress: ((Long, Long) -> Unit)? = null): Result<String> =
        withContext(Dispatchers.IO) { uploadVoiceBody(file, context, onProgress) }

    /**
     * Message for a voice upload response: the server's own 'message' when present, otherwise one
     * chosen by status code.
     */
    private fun voiceServerMessage(status: Int, json: JSONObject?): String {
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
}
