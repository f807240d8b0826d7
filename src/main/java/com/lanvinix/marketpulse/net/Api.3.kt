package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import android.util.Log
import com.lanvinix.marketpulse.util.Fa
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {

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
        return request(context, "DELETE", "/api/portfolio/files$query", auth = true)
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
        val r = request(context, "GET", "/api/app/price-basis", null, auth = true)
        if (r is Result.Err) return r
        val d = (r as Result.Ok).data.optJSONObject("data")
        // An explicit JSON null is checked first because org.json's optString turns it into the
        // text "null" rather than null.
        return Result.Ok(d?.takeUnless { it.isNull("basis") }?.optString("basis")?.let(Basis::from))
    }

    /** Saves the price-basis choice; falls back to [basis] when the reply carries none. */
    suspend fun savePriceBasis(context: Context, basis: Basis): Result<Basis> {
        val body = JSONObject().put("basis", basis.wire)
        val r = request(context, "PUT", "/api/app/price-basis", body, auth = true)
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

}
