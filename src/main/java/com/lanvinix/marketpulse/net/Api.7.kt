package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.net.NetStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Network calls of the Api object for the terms document, the welcome voice, push tokens and my holdings.
// Declared elsewhere in Api and used here:
//   internal suspend fun request(context: Context, method: String, path: String, body: JSONObject?, auth: Boolean, retries: Int): Result<JSONObject>
//     (body, auth and retries have default values)
//   enum class Basis (has property wire)
//   sealed class Result<out T> (Ok with data, Err with message and status)
//   class TermsSection
//   class WelcomeVoice
object Api {

    /** سند شرایط استفاده: `title` عنوان سند و `sections` لیست بخش‌ها (هر بخش `heading` + `body` = لیست
     *  پاراگراف‌ها). در خطای شبکه، پاسخ جایگزین روی Dispatchers.IO گرفته می‌شود. */
    suspend fun getTermsDocument(context: Context): Result<Pair<String, List<TermsSection>>> {
        var r = request(context, "GET", "/api/app/terms/document", null)
        // Only network-class failures trigger the fallback. If the fallback yields null, the
        // original Err is kept and returned below.
        if (r is Result.Err && NetStatus.isNetworkError(r.status)) {
            withContext(Dispatchers.IO) { termsDocumentRetry(context) }?.let { r = Result.Ok(it) }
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
        return request(context, "POST", "/api/app/device-token", body, auth = true) is Result.Ok
    }

    /** حذف توکن (DELETE /api/app/device-token?token=…). Best-effort. */
    suspend fun deletePushToken(context: Context, token: String) {
        val path = "/api/app/device-token?token=" + java.net.URLEncoder.encode(token, "UTF-8")
        // The result is ignored, so a failed delete is silent to the caller.
        request(context, "DELETE", path, auth = true)
    }

    // ===== انتخاب‌های من — my-portfolio =====

    /** لیست انتخاب‌های کاربر برای basis معین (GET /api/app/my-portfolio?basis=). */
    suspend fun myHoldings(context: Context, basis: Basis): Result<MyHoldingsPage> {
        return when (val r = request(context, "GET", "/api/app/my-portfolio?basis=${basis.wire}", auth = true)) {
            is Result.Ok -> Result.Ok(parseMyHoldingsPage(r.data))
            is Result.Err -> r
        }
    }

    /** افزودن یک انتخاب (POST /api/app/my-portfolio). پاسخ row پارس‌شده. */
    suspend fun addMyHolding(context: Context, input: MyHoldingInput): Result<MyHolding> {
        return when (val r = request(context, "POST", "/api/app/my-portfolio", input.toJson(), auth = false)) {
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
        return when (val r = request(context, "PUT", path, input.toJson(), auth = true)) {
            is Result.Ok -> {
                val row = r.data.optJSONObject("data")?.optJSONObject("holding")
                if (row != null) Result.Ok(parseMyHolding(row))
                else Result.Err("پاسخ سرور ناقص بود")
            }
            is Result.Err -> r
        }
    }

}
